/*
 * Handles saves of position entries under two operation keys. For empposinfosave, it branches on
 * the loaded person.status. Status A writes a history copy when the transaction begins. Status C
 * forces the entity's status to C, and when the transaction ends, the entity is copied into a
 * history record confirmed with "delete". Every entity is then passed to EmpPosInfoSyncHelper. For
 * save, a personid option is copied into each entity's person. An op option equal to validate
 * cancels before the transaction, and any normalsave option drops the validator.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsas.opplugin.validator.basedata.EmpPosInfoEntSaveValidator;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * Description: 人员任职分录保存
 *
 */
public class EmpPosInfoEntSaveOp extends AbstractOperationServicePlugIn {
    /**
     * A static list filled once and shared by every instance. person.status is needed to choose
     * the history handling below, and status is set by it.
     */
    private static List<String> list =  new ArrayList<>();
    static {
        list.add("empposinfo.id");
        list.add("empposinfo.posstartdate");
        list.add("empposinfo.isprimary");
        list.add("empposinfo.position");
        list.add("laborrelstatus");
        list.add("position");
        list.add("job");
        list.add("joblevel");
        list.add("jobgrade");
        list.add("jobscm");
        list.add("entryseq");
        list.add("person");
        list.add("person.status");
        list.add("number");
        list.add("status");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(list);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the presence of normalsave is checked; any value, even an empty one, skips
        // EmpPosInfoEntSaveValidator.
        if(!this.getOption().containsVariable("normalsave")){
            e.addValidator(new EmpPosInfoEntSaveValidator());            
        }
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // op is read from the operateOption field. When it equals validate, the operation is
        // cancelled here, before the transaction starts, so nothing is written.
        String validate = operateOption.getVariables().get("op");
        if(SWCStringUtils.equals("validate",  validate)) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        switch(e.getOperationKey()) {
            case "empposinfosave": 
                empPosInfoSaveBeginOperationTransaction(dataEntities);
                break;
            case "save":
                // personid is applied only on the save key, and its string value becomes the
                // person reference of every entity in the batch.
                if(getOption().getVariables().containsKey("personid")) {
                    String personId = getOption().getVariableValue("personid");
                    for(DynamicObject dataEntity : dataEntities) {
                        dataEntity.set("person",personId);
                    }
                }
                break;
            default:
                break;
            }
        }
    
    private void empPosInfoSaveBeginOperationTransaction(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities) {
            String personStatus = dataEntity.getString("person.status");
            // For status A, each entity is written to history on its own through
            // batchSaveBoDataHis, wrapped in a one-element list.
            if(SWCStringUtils.equals(personStatus, "A")) {
                // 人员状态为A时，把当前数据写入历史表
                BaseDataHistoryFacade facade = new BaseDataHistoryFacade(dataEntity.getDataEntityType().getName());
                facade.batchSaveBoDataHis(Collections.singletonList(dataEntity));
            }
            // 人员状态为C时，对状态重新赋值
            if(SWCStringUtils.equals(personStatus, "C")) {
                dataEntity.set("status", "C");
            }
        }
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        switch(e.getOperationKey()) {
            case "empposinfosave":
                empPosInfoSaveEndOperationTransaction(dataEntities);
                break;
            default:
                break;
        }
    }
    
    private void empPosInfoSaveEndOperationTransaction(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities) {
            // The history step applies only to status C, but the EmpPosInfoSyncHelper call after
            // it runs for every entity of an empposinfosave, whatever its status.
            String personStatus = dataEntity.getString("person.status");
            if(SWCStringUtils.equals(personStatus, "C")) {
                // 人员状态为C时，任职信息自动同步到历史记录
                BaseDataHistoryFacade facade = new BaseDataHistoryFacade(dataEntity.getDataEntityType().getName());
                // The current entity is copied into a new history object, which is then saved
                // through batchSaveAndConfirmDataHis with the "delete" argument.
                DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(dataEntity);
                List<DynamicObject> hisDys = new ArrayList<>(1);
                hisDys.add(newHisDynamicObject);
                facade.batchSaveAndConfirmDataHis(hisDys,"delete");
            }
            
            // 更新主任职同步到各个档案中
            EmpPosInfoSyncHelper.updateSecEmpPosInfoAndPersonWhenAddNewEmpPosInfo(dataEntity);
        }
    }
}
