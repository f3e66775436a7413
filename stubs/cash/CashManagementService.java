// Stand-in for the outside cash-management system that pays the submitted agency-pay bills: it records each
// request to withdraw a bill's payment and accepts it.
package cash;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CashManagementService {

    private static final Log LOGGER = LogFactory.getLog(CashManagementService.class);

    private static final List<String> WITHDRAWN = new ArrayList<>();

    private CashManagementService() {
    }

    /** Withdraws the payment of each source bill, recorded as "sourceEntity:billNo". */
    public static void withdrawPayBills(String sourceEntity, List<String> billNos) {
        for (String billNo : billNos) {
            WITHDRAWN.add(sourceEntity + ':' + billNo);
            LOGGER.info("cash management withdrew the payment of " + sourceEntity + ' ' + billNo);
        }
    }

    /** The withdrawals recorded so far. */
    public static List<String> getWithdrawn() {
        return WITHDRAWN;
    }
}
