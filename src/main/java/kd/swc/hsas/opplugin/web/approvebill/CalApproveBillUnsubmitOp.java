/*
 * Withdraws submitted approval bills: each bill whose loaded approvestatus is C gets approvestatus
 * and billstatus A, and the calculation tables linked to those bills go back to
 * waiting-for-approval. Bills in any other status are skipped, so their tables are not touched.
 * onPreparePropertys loads the three fields that setApproveBillState reads or writes.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveUnsubmitBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 审批单撤回操作，更新审批单和对应核算结果表的审批状态
 */
public class CalApproveBillUnsubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("approvestatus");
        fieldKeys.add("caltask.id");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalApproveUnsubmitBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();

        // Any other operation key leaves bills and tables unchanged.
        if (!"unsubmit".equals(operationKey)) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();

        List<Long> calTaskIdSet = new ArrayList<>(16);

        List<Long> approveBillIdList = new ArrayList<>();

        setApproveBillState(dataEntities, approveBillIdList, calTaskIdSet);

        // 更新核算结果表状态为等待审批
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();

        // The list is empty when no bill was in C, so no table is updated.
        DynamicObject[] calList = helper.getNeedUpdateCalTableList(approveBillIdList, calHelper);
        for (DynamicObject cal : calList) {
            // Reverses the approving state that CalApproveBillSubmitOp sets on submit.
            cal.set("calstate", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        calHelper.update(calList);
    }

    /**
     * 将状态为C的审批单的审批状态和单据状态设置为A
     * 
     * @param dataEntities
     * @param approveBillIdList
     * @param calTaskIdSet
     */
    protected void setApproveBillState(DynamicObject[] dataEntities, List<Long> approveBillIdList,
        List<Long> calTaskIdSet) {

        for (DynamicObject dataEntity : dataEntities) {
            String approvesStatus = dataEntity.getString("approvestatus");
            if ("C".equals(approvesStatus)) {
                // 获取审批单id
                approveBillIdList.add(dataEntity.getLong("id"));
                calTaskIdSet.add(dataEntity.getLong("caltask.id"));

                // Both statuses change on the loaded entities only; nothing in this method saves
                // them.
                dataEntity.set("approvestatus", "A");

                dataEntity.set("billstatus", "A");
            }
        }
    }
}
