/*
 * For each non-null bill in the batch, passes the bill's id as a string to
 * AllotBillHelper.updateFinancingStatus inside the operation transaction.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.costallot.AllotBillHelper;

/**
 * @Description: 分配单-财务反馈撤销
 */
public class AllotBillCancelSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject allotBill : dataEntities) {
            // Null slots in the data array are skipped, so one empty entry does not fail the whole
            // batch.
            if (allotBill != null) {
                String pkId = allotBill.getString("id");
                AllotBillHelper.updateFinancingStatus(pkId);
            }
        }
    }
}
