/*
 * Handles saves of position records with the same flow as the position entry save. A normalsave
 * option drops EmpPosInfoSaveValidator, op set to validate cancels before the transaction, and the
 * save key copies a personid option into each entity. For empposinfosave, person.status A writes a
 * history copy when the transaction begins. Status C forces the entity's status to C, and when the
 * transaction ends, copies it into a history record confirmed with "delete". The saveafteraudit
 * key instead passes an entity to EmpPosInfoSyncHelper to propagate a modified position.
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
import kd.swc.hsas.opplugin.validator.basedata.EmpPosInfoSaveValidator;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class EmpPosInfoSaveOp extends AbstractOperationServicePlugIn {
    
    /**
     * Fields loaded for every operation of this plugin, including person.status, which the history
     * branches test. The list is filled once in the static block and shared by all instances.
     */
    private static List<String> list = new ArrayList<>();
    static{
        list.add("posstartdate");
        list.add("quitdate");
        list.add("regulardate");
        list.add("posenddate");
        list.add("lastworkdate");
        list.add("lastworkday");
        list.add("entrydate");
        list.add("adminorg");
        list.add("person");
        list.add("birthday");
        list.add("person");
        list.add("number");
        list.add("person.status");
        list.add("joincompanydate");
        list.add("beginservicedate");
        list.add("status");
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(list);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        if(!this.getOption().containsVariable("normalsave")){
            e.addValidator(new EmpPosInfoSaveValidator());
        }

    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String validate = operateOption.getVariables().get("op");
        // When op equals validate, the operation stops here, before the transaction, so nothing is
        // saved.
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
                // The personid value is a string, set as the person reference of each entity in
                // the batch.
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
            // Status A writes the entity to history when the transaction begins, and status C
            // rewrites its status; entities with other statuses pass through unchanged.
            if(SWCStringUtils.equals(personStatus, "A")) {
                // 人员状态为A时，把当前数据写入历史表
                BaseDataHistoryFacade facade = new BaseDataHistoryFacade(dataEntity.getDataEntityType().getName());
                facade.batchSaveBoDataHis(Collections.singletonList(dataEntity));
            }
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
            // saveafteraudit hands only the entity at index 0 of the batch to the modify sync;
            // other entities in a batch are not synced here.
            case "saveafteraudit":
                // 更新主要任职同步到各个档案中
                EmpPosInfoSyncHelper.updateSecEmpPosInfoAndPersonWhenModifyEmpPosInfo(e.getDataEntities()[0]);
                break;
            default:
                break;
        }
    }
    
    private void empPosInfoSaveEndOperationTransaction(DynamicObject[] dataEntities) {
        for(DynamicObject dataEntity : dataEntities) {
            String personStatus = dataEntity.getString("person.status");
            // Unlike the entry save, this end step does not call EmpPosInfoSyncHelper for
            // empposinfosave. It only writes the status C history record with the "delete"
            // argument.
            if(SWCStringUtils.equals(personStatus, "C")) {
                // 人员状态为C时，任职信息自动同步到历史记录
                BaseDataHistoryFacade facade = new BaseDataHistoryFacade(dataEntity.getDataEntityType().getName());
                DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(dataEntity);
                List<DynamicObject> hisDys = new ArrayList<>(1);
                hisDys.add(newHisDynamicObject);
                facade.batchSaveAndConfirmDataHis(hisDys,"delete");
            }
        }
    }
}
