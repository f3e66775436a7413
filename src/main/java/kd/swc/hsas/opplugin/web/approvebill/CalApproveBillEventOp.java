/*
 * Keeps approval bills and their result tables in step as the workflow moves a bill between
 * states. For each operation it reloads the bills by id and gathers the result-table ids from
 * their calentryentity rows. It then widens those ids to the related summary and child tables and
 * sets bill statuses and table calstate according to the operation key. Bills are written back on
 * every call, but tables are written only for the four workflow keys.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪管理->算薪审批单
 */
public class CalApproveBillEventOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CalApproveBillEventOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 审批单审批状态
        fieldKeys.add("approvestatus");
        // 审批单单据状态
        fieldKeys.add("billstatus");
        // 归属核算任务
        fieldKeys.add("caltask.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] regBillObjs = args.getDataEntities();
        // 收集审批单id，并取第一个核算任务id
        List<Long> billIdList = new ArrayList<>(10);
        // calTaskId keeps the first non-zero task id seen and is used only in the log line.
        long calTaskId = 0L;
        for (DynamicObject dynamicObject : regBillObjs) {
            long id = dynamicObject.getLong("id");
            billIdList.add(id);
            if (calTaskId == 0) {
                calTaskId = dynamicObject.getLong("caltask.id");
            }
        }
        String operationKey = args.getOperationKey();
        logger.info("CalApproveBillEventOp beginOperationTransaction calTaskId :" + calTaskId + " operationKey:" + operationKey);
        // 查询需要更新的审批单
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "in", billIdList);
        // The bills are reloaded together with their entry rows so the entry caltableid values can
        // be read; the status changes are made on these reloaded objects.
        DynamicObject[] needUpdateBillDy = helper.query("id,approvestatus,billstatus,recentapprovedate,calentryentity,caltable",
                new QFilter[] { filter });
        // 当前审批单中所包含的计算表id
        List<Long> needUpdateCaltableIdList = this.getNeedUpdateCalTableIdList(needUpdateBillDy);
        // 获取所选结果表关联的汇总及子结果表id
        List<Long> caltableIdList = HandleProrationHelper.getCaltableRelationData(needUpdateCaltableIdList);
        // 查询需要更新的结果表
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calTableFilter = new QFilter("id", "in", caltableIdList);
        DynamicObject[] needUpdateCalTableDy = calTableHelper.query("id,calstate,caltask.id", new QFilter[] { calTableFilter });

        // Each workflow key maps to a fixed triple. Not-pass gives approvestatus E, billstatus C
        // and APPROVALED_NOT_PASS; reject-to-submitter gives B, A and WAIT_APPROVALED; auditing
        // gives D, B and APPROVALING; pass gives F, C and APPROVALED. Any other key changes
        // nothing before the save.
        switch (args.getOperationKey()) {
            case "wfauditnotpass": // 审批不通过
                setApproveStatus(needUpdateBillDy, "E", "C");
                setCalStatus(calTableHelper, needUpdateCalTableDy, CalStateEnum.APPROVALED_NOT_PASS.getCode());
                break;
            case "wfrejecttosubmit":// 驳回提交人
                setApproveStatus(needUpdateBillDy, "B", "A");
                // 所有关联结果表恢复为待审批
                setCalStatus(calTableHelper, needUpdateCalTableDy, CalStateEnum.WAIT_APPROVALED.getCode());
                break;
            case "wfauditing": // 审批中
                setApproveStatus(needUpdateBillDy, "D", "B");
                setCalStatus(calTableHelper, needUpdateCalTableDy, CalStateEnum.APPROVALING.getCode());
                break;
            case "wfauditpass": // 审批通过
                setApproveStatus(needUpdateBillDy, "F", "C");
                setCalStatus(calTableHelper, needUpdateCalTableDy, CalStateEnum.APPROVALED.getCode());
                break;
            default:
                break;
        }
        // Runs after the table update in every case, including unknown keys, where the bills are
        // written back unchanged.
        helper.update(needUpdateBillDy);
    }


    /**
     * Flattens the entry rows of all bills into one list of caltableid values, in bill order and
     * then entry order.
     */
    protected List<Long> getNeedUpdateCalTableIdList(DynamicObject[] needUpdateBillDy) {
        List<Long> caltableIdList = new ArrayList<>(10);
        for (DynamicObject approveBillDy : needUpdateBillDy) {
            DynamicObjectCollection dynamicObjectCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
            for (DynamicObject entryDy : dynamicObjectCollection) {
                caltableIdList.add(entryDy.getLong("caltableid"));
            }
        }
        return caltableIdList;
    }


    /**
     * Each bill also gets the current time as recentapprovedate; saving is left to the caller.
     */
    private void setApproveStatus(DynamicObject[] regBillObjs, String approvestatus, String billstatus) {
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("approvestatus", approvestatus);
            dynamicObject.set("billstatus", billstatus);
            dynamicObject.set("recentapprovedate", new Date());
        }
    }

    /**
     * Sets the same state on every loaded table and saves them in one update.
     */
    private void setCalStatus(SWCDataServiceHelper calTableHelper, DynamicObject[] calTableObjs, int calState) {
        for (DynamicObject dynamicObject : calTableObjs) {
            dynamicObject.set("calstate", calState);
        }
        calTableHelper.update(calTableObjs);
    }
}
