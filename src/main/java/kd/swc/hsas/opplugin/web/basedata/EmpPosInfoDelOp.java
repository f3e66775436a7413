/*
 * Deletes position records inside the operation transaction while keeping each person record
 * pointed at a surviving position. For each deleted record, it reads the person's current
 * empposinfo. When that is the record being deleted, getLatestEmpPosInfoDyobj picks a replacement,
 * and updatePersonEmpPosAndEntInfoId writes the replacement and its first entry onto the person.
 * Only after that are the record's entry rows and entry history rows removed, followed by the
 * record itself and its history rows. Records in a batch are handled one at a time, each
 * completely, in array order.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.basedata.EmpPosInfoDelValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
  * Description: 人员任职删除
  *
 */
public class EmpPosInfoDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // person must be loaded because delEmpPosInfoDyobj filters the person query by this
        // record's person.id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("person");
        fieldKeys.add("entryentity");
        fieldKeys.add("isprimary");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new EmpPosInfoDelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取删除的人员任职
        for (DynamicObject empPosInfoDyobj : e.getDataEntities()) {
            delEmpPosInfoDyobj(empPosInfoDyobj);
        }
    }
    
    private void delEmpPosInfoDyobj(DynamicObject empPosInfoDyobj) {
        // 如果被删除的是当前用于“同步”相关数据至人员档案的任职，则需重新获取用于“同步”数据的任职
        // 取开始日期最晚且是主任职的任职
        SWCDataServiceHelper personServiceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter qFilter = new QFilter("id", "=", empPosInfoDyobj.get("person.id"));
        DynamicObject personDyobj = personServiceHelper.queryOne("empposinfo, empposinfoent", new QFilter[]{qFilter});
        
        // A replacement is sought only when the person's current empposinfo id equals this
        // record's id, compared as strings. Deleting any other position, or a record whose person
        // is not found, leaves the person record unchanged.
        if(null != personDyobj
                && SWCStringUtils.equals(personDyobj.getString("empposinfo.id"), empPosInfoDyobj.getString("id"))) {
            // 获取最新的人员任职（主任职）
            DynamicObject latestEmpPosInfoWithEntDyobj = getLatestEmpPosInfoDyobj(empPosInfoDyobj, personDyobj);
                    
            // 更新人员档案（人员任职，人员任职分录）
            if(null != latestEmpPosInfoWithEntDyobj) {
                updatePersonEmpPosAndEntInfoId(personServiceHelper, personDyobj, latestEmpPosInfoWithEntDyobj);
            }
        }
        
        // 删除人员任职分录
        delEmpPosInfoEnt(empPosInfoDyobj);
        
        // 删除人员任职
        delEmpPosInfo(empPosInfoDyobj);
    }
    
    /**
     * 删除人员任职分录表(hsas_empposinfoent)、人员任职分录历史表(hsas_empposinfoenthis)
     */
    private void delEmpPosInfoEnt(DynamicObject empPosInfoDyobj) {
        // 删除人员任职分录表
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfoent");
        // Entries are matched through their empposinfo reference, so every entry row of this
        // position is removed, not only the one held on the person.
        QFilter qFilter = new QFilter("empposinfo.id", "=", empPosInfoDyobj.get("id"));
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
        
        // 删除人员任职分录历史表
        SWCDataServiceHelper hisServiceHelper = new SWCDataServiceHelper("hsas_empposinfoenthis");
        QFilter hisQFilter = new QFilter("empposinfo.id", "in", empPosInfoDyobj.get("id"));
        hisServiceHelper.deleteByFilter(new QFilter[]{hisQFilter});
    }
    
    /**
     * 删除人员任职表(hsas_empposinfo)、人员任职历史表(hsas_empposinfohis)
     */
    private void delEmpPosInfo(DynamicObject empPosInfoDyobj) {
        // 删除人员任职表
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        serviceHelper.deleteOne(empPosInfoDyobj.get("id"));
        
        // 删除人员任职历史表
        SWCDataServiceHelper hisServiceHelper = new SWCDataServiceHelper("hsas_empposinfohis");
        // History rows refer to the position through bo rather than through id, so they are
        // deleted by filter instead of by primary key.
        QFilter qFilter = new QFilter("bo", "=", empPosInfoDyobj.get("id"));
        hisServiceHelper.deleteByFilter(new QFilter[]{qFilter});
    }
    
    /**
     * 获取人员最新的人员任职情况
     *
     * 查询人员开始日期最晚且为主任职的任职记录
     *
     * @param personDyobj 当前人员对象
     * @return DynamicObject 人员最新的人员任职情况
     */
    private DynamicObject getLatestEmpPosInfoDyobj(DynamicObject empPosInfoDyobj, DynamicObject personDyobj) {
        // 查询人员开始日期最晚且为主任职的任职记录（排除当前被删除的任职）
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfowithent");
        // The record being deleted is excluded, so it can never be chosen as its own replacement.
        QFilter qFilter = new QFilter("person.id", "=", personDyobj.get("id"));
        qFilter.and(new QFilter("id", "!=", empPosInfoDyobj.get("id")));
        // Rows come back with the latest posstartdate first, so the first primary row found is the
        // primary position with the latest start. Example: for rows A (latest, not primary), B
        // (primary) and C (primary), B is returned; if no row is primary, A is returned.
        DynamicObject[] dbEmpPosInfoWithEntDyobjs = serviceHelper.query(
                "isprimary, entryentity", new QFilter[]{qFilter}, "posstartdate desc");
        
        if(!SWCArrayUtils.isEmpty(dbEmpPosInfoWithEntDyobjs)) {
            for(DynamicObject dbEmpPosInfoWithEntDyobj : dbEmpPosInfoWithEntDyobjs) {
                if(dbEmpPosInfoWithEntDyobj.getBoolean("isprimary")) {
                    return dbEmpPosInfoWithEntDyobj;
                }
            }
            
            // 没有主任职时，取开始日期最晚的任职
            return dbEmpPosInfoWithEntDyobjs[0];
        }
        
        // null means the person has no other position, and the caller then skips the person
        // update.
        return null;
    }
    
    /**
     * Writes the replacement position id onto the person, plus the id of its first entry, then
     * saves the person with updateOne.
     */
    private void updatePersonEmpPosAndEntInfoId(SWCDataServiceHelper personServiceHelper, DynamicObject personDyobj, DynamicObject latestEmpPosInfoWithEntDyobj) {
        if(null != latestEmpPosInfoWithEntDyobj) {
            // 如果最新的人员任职存在，则更新人员档案相关字段
            // 人员任职
            personDyobj.set("empposinfo", latestEmpPosInfoWithEntDyobj.get("id"));
            
            // 人员任职分录
            DynamicObjectCollection entryentities = latestEmpPosInfoWithEntDyobj.getDynamicObjectCollection("entryentity");
            // When the chosen position has no entries, empposinfoent is cleared, as the old one is
            // deleted with its position.
            if(null != entryentities && !entryentities.isEmpty()) {
                // Only the first entry in the collection's order is used, and its id becomes the
                // person's empposinfoent.
                personDyobj.set("empposinfoent", entryentities.get(0).get("id"));
            } else {
                personDyobj.set("empposinfoent", null);
            }
        }
        
        // 保存人员档案
        personServiceHelper.updateOne(personDyobj);
    }

}
