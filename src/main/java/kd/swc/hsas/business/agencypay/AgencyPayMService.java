/*
 * Withdraws pay-agency bills from the cash management system. It loads the requested bills, keeps
 * the bill numbers of those in status B, and passes them to the cash service in one call.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.List;

import cash.CashManagementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单与资金系统的交互
 */
public class AgencyPayMService {

    private AgencyPayMService() {
    }

    /**
     * 撤销提交：已提交(B)的代发单到资金系统撤回付款
     *
     * @param billIds 代发单ID
     */
    public static void unSubmitCas(List<String> billIds) {
        DynamicObject[] bills = new SWCDataServiceHelper("hsas_agencypaybill").query("id,billno,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        List<String> billNos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Bills in any other status are skipped without a message, and IDs with no matching
            // bill return nothing from the query.
            if ("B".equals(bill.getString("billstatus"))) {
                billNos.add(bill.getString("billno"));
            }
        }
        // The cash service is not called at all when no bill qualifies.
        if (!billNos.isEmpty()) {
            CashManagementService.withdrawPayBills("hsas_agencypaybill", billNos);
        }
    }
}
