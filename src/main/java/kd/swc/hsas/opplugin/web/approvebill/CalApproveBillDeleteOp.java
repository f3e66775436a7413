/*
 * Handles deletion of approval bills by first putting their result tables back into the state they
 * had before the bill was generated. Only the delete operation key is acted on, and only bills
 * whose approvestatus is A contribute. Their bill ids and task ids go to HSASCalApproveBillHelper,
 * which supplies the rejected tables of those tasks and the tables to update.
 * CalApproveDeleteBillValidator checks the deletion itself.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDeleteBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalApproveBillDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * approvestatus and caltask.id must be loaded so that beginOperationTransaction can filter
     * bills and collect task ids.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("approvestatus");
        fieldKeys.add("caltask.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveDeleteBillValidator());
    }

    /*
        删除单据：只处理审批状态为 A 的审批单，恢复其结果表的状态
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            List<Long> calTaskIdSet = new ArrayList<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                String approvesStatus = dataEntity.getString("approvestatus");
                // 待审批-删除之后，恢复成普通未审批状态即可
                if ("A".equals(approvesStatus)) {
                    approveBillIdList.add(dataEntity.getLong("id"));
                    // One task id is added per qualifying bill, so the list holds duplicates when
                    // several bills share a task.
                    calTaskIdSet.add(dataEntity.getLong("caltask.id"));
                }
            }
            HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
            Map<Long, Integer> unAuditCalTableMap = new HashMap<>(16);
            // 获取核算任务中审批不通过的结果表id
            Map<Long, Integer> calTableMap = approveBillHelper.getNotPassCalTableIds(calTaskIdSet, unAuditCalTableMap);
            // 获取将要删除数据所对应的需要更新的结果表
            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            updateCalTableCalstate(approveBillIdList, calTableMap, helper, unAuditCalTableMap);
        }
    }

    /**
     * Loads the result tables linked to the given bills and sets each one to the rejected state
     * when its id is in calTableMap but not in unAuditCalTableMap, otherwise to AUDIT. All rows
     * are saved in one update.
     */
    protected void updateCalTableCalstate(List<Long> approveBillIdList, Map<Long, Integer> calTableMap,
        HSASCalApproveBillHelper helper, Map<Long, Integer> unAuditCalTableMap) {
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calList = helper.getNeedUpdateCalTableList(approveBillIdList, calHelper);
        // 恢复结果表状态
        for (DynamicObject cal : calList) {
            long id = cal.getLong("id");
            if (calTableMap.containsKey(id) && !unAuditCalTableMap.containsKey(id)) {
                // 以前有一个是不通过状态，要恢复成不通过状态
                cal.set("calstate", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                // 其余恢复成待审核状态
                cal.set("calstate", CalStateEnum.AUDIT.getCode());
            }
        }
        calHelper.update(calList);
    }
}
