// Stand-in for the outside cash-management system that pays the submitted agency-pay bills: it records each bill
// that a submit pushes to it and each request to withdraw a bill's payment, and accepts them.
package cash;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CashManagementService {

    private static final Log LOGGER = LogFactory.getLog(CashManagementService.class);

    private static final List<String> RECEIVED = new ArrayList<>();

    private static final List<String> WITHDRAWN = new ArrayList<>();

    private CashManagementService() {
    }

    /** Receives each source bill to pay, recorded as "sourceEntity:billNo". */
    public static void receivePayBills(String sourceEntity, List<String> billNos) {
        for (String billNo : billNos) {
            RECEIVED.add(sourceEntity + ':' + billNo);
            LOGGER.info("cash management received the payment of " + sourceEntity + ' ' + billNo);
        }
    }

    /** Withdraws the payment of each source bill, recorded as "sourceEntity:billNo". */
    public static void withdrawPayBills(String sourceEntity, List<String> billNos) {
        for (String billNo : billNos) {
            WITHDRAWN.add(sourceEntity + ':' + billNo);
            LOGGER.info("cash management withdrew the payment of " + sourceEntity + ' ' + billNo);
        }
    }

    /** The bills received so far. */
    public static List<String> getReceived() {
        return RECEIVED;
    }

    /** The withdrawals recorded so far. */
    public static List<String> getWithdrawn() {
        return WITHDRAWN;
    }
}
