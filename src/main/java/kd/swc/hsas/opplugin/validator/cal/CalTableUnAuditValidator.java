/*
 * Decides whether each selected calculation-table record may be unaudited and adds an error
 * message to every record that may not. validate hands the entities to checkCalTablesAudit. That
 * method loads all cost-allocation details for the records in one query and groups them by
 * caltableid. It then loads the allocation bills that details with allotbillstatus "B" point to.
 * Each record is checked in turn: first its onhold status, then its calstate, then its allocation
 * details. The ids of records whose details all lack status "B" are gathered in a shared list and
 * stored as the option variable "allotElimiIds".
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 核算调算结果表-反审核校验器
 *
 */
public class CalTableUnAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base validation runs first, and the early return below skips both queries when no
        // entities were passed in.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        checkCalTablesAudit(dataEntities);
    }

    /**
     * 校验所有核算记录
     */
    public void checkCalTablesAudit(ExtendedDataEntity[] dataEntities) {
        //所有核算记录
        List<Long> idList = new ArrayList<>(dataEntities.length);
        // Collecting every id first lets the allocation details for all records be fetched by a
        // single "in" query instead of one query per record.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            idList.add(dataEntity.getDataEntity().getLong("id"));
        }
        //所有核算记录对应得费用分配明细
        DynamicObject[] allotDetailArr = queryAllotDetailArrByCaltablePkIds(idList);
        //费用分配明细按核算记录主键分组,一对多
        Map<Long, List<DynamicObject>> allotDetailMap = allotDetailArrConvertToMap(allotDetailArr);
        //配明细所对应的费用分配单
        Set<Long> allotBillIdSet = new HashSet<Long>();
        // Only details with allotbillstatus "B" add bill ids, because checkCalTableRecord looks up
        // bills only for such details. Duplicate bill ids collapse in the set.
        for (DynamicObject allotDetail : allotDetailArr) {
            Long allotBilldId = allotDetail.getLong("allot");
            String allotBillStatus = allotDetail.getString("allotbillstatus");
            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBilldId);
            }
        }
        //费用分配单，根据id分组
        Map<Long, DynamicObject> allotBillMap = queryAllotBillMapByAllotBillSet(allotBillIdSet);
        List<Long> allotElimiIdList = new ArrayList<>();
        //校验所有核算记录
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A stop-pay record gets its one error here and skips every later check, so it can
            // never be added to allotElimiIdList.
            if(!checkOnHoldStatus(dataEntity)){
                checkCalTableRecord(dataEntity, allotDetailMap, allotBillMap, allotElimiIdList);
            }
        }
        // The collected ids are joined with commas, so ids 101 and 205 become "101,205", and the
        // result is stored as an option variable for later steps of the operation to read.
        getOption().setVariableValue("allotElimiIds", StringUtils.join(allotElimiIdList, ","));
    }

    /**
     * Returns true and adds an error when onholdstatus matches the STATUS_STOPPAY code. The code
     * is converted to a string because the field is read with getString.
     */
    private boolean checkOnHoldStatus(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String onholdstatus = dynamicObject.getString("onholdstatus");
        if(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)){
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录为终止发放状态，无法反审核。", "CalTableUnAuditValidator_8", "swc-hsas-opplugin", new Object[0]), fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
            return true;
        }
        return false;
    }

    /**
     * 校验核算记录是否能够进行反审核
     */
    private void checkCalTableRecord(ExtendedDataEntity dataEntity, Map<Long, List<DynamicObject>> allotDetailMap, Map<Long, DynamicObject> allotBillMap, List<Long> allotElimiIdList) {
        // A missing entity or data object gets an error and no further checks.
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("校验对象为空，可能被删除，请核实！", "CalTableAuditValidator_7", "swc-hsas-opplugin", new Object[0]));
            return;
        }
        //核算主记录
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        //核算状态
        int calState = dynamicObject.getInt("calstate");
        String onholdstatus = dynamicObject.getString("onholdstatus");
        boolean checkFlag = false;
        // A record passes when it is AUDIT or APPROVALED_NOT_PASS, or when it is APPROVALED with
        // onholdstatus STATUS_RELEASE. An APPROVALED record with any other onhold status falls
        // into the else branch and gets the "already approved" error.
        if (calState == CalStateEnum.AUDIT.getCode()||calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()
                || (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onholdstatus) && calState == CalStateEnum.APPROVALED.getCode())){
            //可以反审核
        } else {
            // Each rejected state sets checkFlag and adds exactly one error. checkFlag then stops
            // the allocation check below.
            if (calState == CalStateEnum.APPROVAL.getCode() || calState == CalStateEnum.APPROVALED.getCode()) {
                checkFlag = true;
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已经审批，无法反审核。", "CalTableUnAuditValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            } else if (calState == CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                checkFlag = true;
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已经结束，不能再做反审核操作。", "CalTableUnAuditValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            } else if (calState == CalStateEnum.WAIT_APPROVALED.getCode()) {
                checkFlag = true;
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已经待审批，不能再做反审核操作。", "CalTableUnAuditValidator_6", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            } else if (calState == CalStateEnum.APPROVALING.getCode()) {
                checkFlag = true;
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已经审批中，不能再做反审核操作。", "CalTableUnAuditValidator_7", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            } else {
                // Any calstate not named above, including states with no branch of their own, gets
                // the "not audited" message.
                checkFlag = true;
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算结果未审核，无法反审核。", "CalTableUnAuditValidator_3", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);

            }
        }
        // The allocation check runs only for records that passed the state check.
        if (checkFlag) {
        } else {
            //费用分配单
            if (!CollectionUtils.isEmpty(allotDetailMap)) {
                String allotStatus = dynamicObject.getString("allotstatus");
                Long caltablePkId = dynamicObject.getLong("id");
                // Only records whose own allotstatus is "B" have their allocation details
                // examined. Other records pass with no further checks.
                if ("B".equals(allotStatus)) {
                    List<DynamicObject> allotDetailList = allotDetailMap.get(caltablePkId);
                    // A record with allotstatus "B" but no matching detail rows passes without an
                    // error and is not added to allotElimiIdList.
                    if (allotDetailList == null || allotDetailList.isEmpty()) {
                        return;
                    }
                    Set<Long> allotbillIdSet = new HashSet<>();
                    List<Long> toDeleteAllotDetailIdList = new ArrayList<>();
                    for (DynamicObject obj : allotDetailList) {
                        Long allotDetailPkId = obj.getLong("id");
                        String allotbillStatus = obj.getString("allotbillstatus");
                        Long allotbillId = obj.getLong("allot");
                        // Each detail is split: one with allotbillstatus "B" adds its bill id, and
                        // any other detail is counted as one to delete.
                        if ("B".equals(allotbillStatus)) {
                            allotbillIdSet.add(allotbillId);
                        } else {
                            //记录需要删除的费用分配明细
                            toDeleteAllotDetailIdList.add(allotDetailPkId);
                        }
                    }
                    //所有费用分配明细都需删除
                    if (toDeleteAllotDetailIdList.size() == allotDetailList.size()) {
                        // The record id is added only when every detail counts as one to delete.
                        // With 3 details and none marked "B" it is added. With 2 of 3 unmarked it
                        // is not added, and the bill of the marked detail produces an error below.
                        allotElimiIdList.add(caltablePkId);
                    }
                    // One error is added for each distinct bill found in the map, so a record can
                    // get several messages.
                    if (allotbillIdSet.size() > 0) {
                        String salaryNumber = dynamicObject.getString("salaryfile.number");
                        String personName = dynamicObject.getString("person.name");
                        //填充费用分配单错误信息
                        fillAllotDetaiErrorMsg(allotbillIdSet, personName, salaryNumber, allotBillMap, dataEntity);
                    }
                }
            }
        }
    }

    /**
     * 填充费用分配单错误信息
     */
    private void fillAllotDetaiErrorMsg(Set<Long> allotBillIdSet, String personName, String salaryNumber, Map<Long, DynamicObject> allotBillMap, ExtendedDataEntity dataEntity) {
        // With an empty bill map the method returns without adding any messages.
        if (CollectionUtils.isEmpty(allotBillMap)) {
            return;
        }
        for (Long allotBillId : allotBillIdSet) {
            DynamicObject allotBill = allotBillMap.get(allotBillId);
            // A bill id that the bill query did not return is skipped silently.
            if (allotBill == null) {
                continue;
            }
            String financingStatus = allotBill.getString("financingstatus");
            String billNo = allotBill.getString("billno");
            String billMessage = "";
            // A financingstatus of "B" selects the "submitted to finance" message, and any other
            // value selects the "bill generated" message. Both messages are filled with the person
            // name, the salary file number and the bill number, in that order.
            if ("B".equals(financingStatus)) {
                //对应的费用分配单提交了财务，不允许反审核
                billMessage = String.format(ResManager.loadKDString("%s（%s）：反审核失败！原因：费用分配单已提交财务，不允许直接反审核。" +
                                "建议：将分配单（%s）撤销提交财务并删除，然后再反审核。",
                        "CalTableUnAuditValidator_4", "swc-hsas-opplugin", new Object[0]), personName, salaryNumber, billNo);
            } else {
                //费用分配记录没有提交财务，且生成费用分配单
                billMessage = String.format(ResManager.loadKDString("%s（%s）：反审核失败！原因：费用分配单已生成，不允许直接反审核。" +
                                "建议：将分配单（%s）删除，然后再反审核。",
                        "CalTableUnAuditValidator_5", "swc-hsas-opplugin", new Object[0]),
                        personName, salaryNumber, billNo);
            }
            this.addErrorMessage(dataEntity, billMessage);
        }
    }

    /**
     * 根据核算记录主键集合查询费用分配明细
     */
    private DynamicObject[] queryAllotDetailArrByCaltablePkIds(List<Long> caltablePkIds) {
        // Reads hsas_allotdetail rows whose caltableid is in the given ids. The selected fields
        // include caltableid for grouping, plus allotbillstatus and allot, which the checks read.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter allotDetailFilter = new QFilter("caltableid", "in", caltablePkIds);
        return helper.query("caltableid,allotbillstatus,allotbill,allot,linkallotbill", new QFilter[]{allotDetailFilter});
    }

    /**
     * 费用分配明细按核算记录主键进行分组关联
     */
    private Map<Long, List<DynamicObject>> allotDetailArrConvertToMap(DynamicObject[] allotDetailArr) {
        // A null array yields null, and checkCalTableRecord's isEmpty test then skips the
        // allocation check.
        if (allotDetailArr == null) {
            return null;
        }
        Map<Long, List<DynamicObject>> allotDetailMap = new HashMap<>();
        // Details keep query order within each group, so rows with caltableid 7, 7 and 9 become
        // {7: [first, second], 9: [third]}.
        for (DynamicObject dynamicObject : allotDetailArr) {
            Long caltableId = dynamicObject.getLong("caltableid");
            List<DynamicObject> allotDetailList = allotDetailMap.get(caltableId);
            if (allotDetailList == null) {
                allotDetailList = new ArrayList<>();
                allotDetailMap.put(caltableId, allotDetailList);
            }
            allotDetailList.add(dynamicObject);
        }
        return allotDetailMap;
    }

    private Map<Long, DynamicObject> queryAllotBillMapByAllotBillSet(Set<Long> allotbillSet) {
        // Loads bill number, financing status and account status for the collected bill ids from
        // hsas_allotbill.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter allotBillIdFilter = new QFilter("id", "in", allotbillSet);
        DynamicObject[] allotBillArr = helper.query("billno,financingstatus,finaccountstatus", new QFilter[]{allotBillIdFilter});
        Map<Long, DynamicObject> allotBillMap = new HashMap<>();
        for (DynamicObject allotBillObj : allotBillArr) {
            Long allotBillId = allotBillObj.getLong("id");
            // If a bill id appears more than once, the first row is kept.
            if (allotBillMap.containsKey(allotBillId)) {
                continue;
            }
            allotBillMap.put(allotBillId, allotBillObj);
        }
        return allotBillMap;
    }

}
