/*
 * Integration tests for agency pay bill and pay detail operations. Each test reseeds the database,
 * runs an operation through run, then checks success ids, message texts, rows in the bill, detail
 * and calc tables, and what the cash service received or withdrew. The expected messages come from
 * the agency pay validators, so changing a message text or a check order there breaks these
 * asserts.
 */
package kd.swc.hsas.opplugin.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cash.CashManagementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.OpTestSupport;

class AgencyPayOpTest extends OpTestSupport {

    private static final String BILL = "hsas_agencypaybill";
    private static final String DETAIL = "hsas_paydetail";
    /**
     * Queries shared by several tests: a calc row's pay state, and the bill id a pay detail points
     * to.
     */
    private static final String CAL_PAYSTATE = "select fpaystate from t_hsas_caltable where fid = ?";
    private static final String DETAIL_BILL = "select fagencypaybillid from t_hsas_paydetail where fid = ?";

    /**
     * Reseeding before every test keeps one test's writes from leaking into the next.
     */
    @BeforeEach
    void setUp() {
        seed("seed/agencypay.sql");
    }

    @Test
    void saveRelinksDetails() {
        DynamicObject bill = EntityStore.load(BILL, new QFilter[] {new QFilter("id", "=", 1001L)}, null, 0)[0];
        bill.getDynamicObjectCollection("entryentity").remove(0);
        bill.getDynamicObjectCollection("entryentity").addNew().set("paydetail", 901L);
        // The loaded object itself is passed rather than its id, so the in-memory row removal and
        // the added row for detail 901 are what gets saved.
        OperationResult result = run(BILL, "save", new DynamicObject[] {bill});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // After the save, detail 911 is unlinked with bill id 0 and calc row 811 reads "1", while
        // the newly linked 901 leaves calc row 801 at "2".
        assertEquals(0L, value(DETAIL_BILL, 911));
        assertEquals("0", value("select fagencypaystate from t_hsas_paydetail where fid = 911"));
        assertEquals(1001L, value(DETAIL_BILL, 901));
        assertEquals("1", value(CAL_PAYSTATE, 811));
        assertEquals("2", value(CAL_PAYSTATE, 801));
    }

    @Test
    void saveRejectsDetailOfAnotherBill() {
        DynamicObject bill = EntityStore.load(BILL, new QFilter[] {new QFilter("id", "=", 1001L)}, null, 0)[0];
        bill.getDynamicObjectCollection("entryentity").addNew().set("paydetail", 921L);
        OperationResult result = run(BILL, "save", new DynamicObject[] {bill});
        assertTrue(result.getSuccessPkIds().isEmpty());
        // Detail 921 is on bill 1002 and the new row is the bill's third, so the save validator
        // reports row 3 and nothing is written.
        assertEquals(List.of("第3行的支付明细已生成其他代发单，无法保存。"), messages(result));
        assertEquals(1002L, value(DETAIL_BILL, 921));
    }

    @Test
    void submitMarksDetailsPayingAndPushesToCash() {
        // seed resets only the database, so the received list is cleared here before checking what
        // submit pushed.
        CashManagementService.getReceived().clear();
        OperationResult result = run(BILL, "submit", new Object[] {1001L, 1002L, 1004L});
        assertEquals(List.of(1001L, 1004L), result.getSuccessPkIds());
        // Bill 1002 fails the submit status check, while 1001 and 1004 succeed and reach the cash
        // service in id order, each as entity key plus bill number.
        assertEquals(List.of("只有暂存状态的代发单可以提交。"), messages(result));
        assertEquals("B", value("select fbillstatus from t_hsas_agencypaybill where fid = 1001"));
        assertEquals("3", value("select fpaystate from t_hsas_paydetail where fid = 912"));
        assertEquals("3", value(CAL_PAYSTATE, 811));
        assertEquals(List.of("hsas_agencypaybill:DF-0001", "hsas_agencypaybill:DF-0004"), CashManagementService.getReceived());
    }

    @Test
    void unsubmitWithdrawsPaymentUnlessPaid() {
        OperationResult result = run(BILL, "unsubmit", new Object[] {1001L, 1002L, 1003L});
        assertEquals(List.of(1002L), result.getSuccessPkIds());
        // 1001 fails the status check and 1003 has a paid detail, so only 1002 is withdrawn; the
        // messages follow the order of the ids given.
        assertEquals(List.of("只有已提交状态的代发单可以撤销提交。", "代发单中有已付款的支付明细，无法撤销提交。"), messages(result));
        assertEquals("A", value("select fbillstatus from t_hsas_agencypaybill where fid = 1002"));
        assertEquals("1", value("select fpaystate from t_hsas_paydetail where fid = 921"));
        assertEquals("2", value(CAL_PAYSTATE, 821));
        // Calc row 831 is expected at "4" and DF-0003 is not withdrawn, which matches the refused
        // bill.
        assertEquals("4", value(CAL_PAYSTATE, 831));
        assertTrue(CashManagementService.getWithdrawn().contains("hsas_agencypaybill:DF-0002"));
        assertTrue(!CashManagementService.getWithdrawn().contains("hsas_agencypaybill:DF-0003"));
    }

    @Test
    void deleteUnlinksDetails() {
        OperationResult result = run(BILL, "delete", new Object[] {1001L, 1002L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // Deleting 1001 unlinks detail 912 and sets calc row 812 to "1", while the refused bill
        // 1002 keeps detail 921.
        assertEquals(List.of("只有暂存状态的代发单可以删除。"), messages(result));
        assertEquals(0L, value("select count(*) from t_hsas_agencypaybill where fid = 1001"));
        assertEquals(0L, value(DETAIL_BILL, 912));
        assertEquals("1", value(CAL_PAYSTATE, 812));
        assertEquals(1002L, value(DETAIL_BILL, 921));
    }

    @Test
    void createBillsPerOrg() {
        OperationResult result = run(DETAIL, "donothing_createagencypaybill", new Object[] {901L, 902L, 903L, 904L},
            "pageid=p1");
        assertEquals(List.of(901L, 902L, 903L), result.getSuccessPkIds());
        assertEquals(List.of("王五(E003)的薪酬项目实发工资的支付明细已停缓发，无法生成代发单。"), messages(result));
        List<java.util.Map<String, Object>> bills =
            rows("select fid, forgid, ftotalcount, fbillstatus from t_hsas_agencypaybill where fid > 9000 order by forgid");
        assertEquals(2, bills.size());
        assertEquals(2, bills.get(0).get("ftotalcount"));
        assertEquals("A", bills.get(0).get("fbillstatus"));
        // the default payer of pay subject version 501 is org 100
        assertEquals(100L, value("select fagentpayorgid from t_hsas_agencypayent where fpaydetailid = 902"));
        // Detail 903 sits on the second bill in org order, while the first bill holds two details.
        assertEquals(bills.get(1).get("fid"), value(DETAIL_BILL, 903));
        // 803 has 903 in a bill and 904 not: the result row counts as billed
        assertEquals("2", value(CAL_PAYSTATE, 803));
    }

    @Test
    void createBillAppendsToCachedBillAndSplitsByCurrency() {
        // The cached value for key "100-1" names bill 1001 and 3, and the asserts expect 901 to be
        // appended to bill 1001 as row 3 with a total count of 3.
        exec("insert into t_standin_appcache (fregion, fkey, fvalue) values ('p1', 'seqMap', ?)",
            "{\"100-1\":\"1001_3\",\"100-2\":\"1002_10005\"}");
        run(DETAIL, "donothing_createagencypaybill", new Object[] {901L, 902L}, "pageid=p1", "isSplitCur=true");
        // 901 (currency 1) goes into the cached bill as row 3
        assertEquals(1001L, value(DETAIL_BILL, 901));
        assertEquals(3, value("select fseq from t_hsas_agencypayent where fpaydetailid = 901"));
        assertEquals(3, value("select ftotalcount from t_hsas_agencypaybill where fid = 1001"));
        // the cached bill of currency 2 is over the limit, so 902 starts a new one
        assertTrue((Long) value(DETAIL_BILL, 902) > 9000L);
    }

    @Test
    void paidAndUnpaidDetailsMakeRowPaying() {
        // Adds detail 905 on calc row 801 with pay state "4" alongside 901, so that row holds one
        // detail in that state and one being billed.
        exec("insert into t_hsas_paydetail (fid, forgid, fpaysubjecthisid, fpersonhisid, fcaltableid, fpaystate, fagencypaystate)"
            + " values (905, 100, 501, 301, 801, '4', '1')");
        run(DETAIL, "donothing_createagencypaybill", new Object[] {901L}, "pageid=p1");
        assertEquals("3", value(CAL_PAYSTATE, 801));
    }

    @Test
    void modifyPaySubjectVersion() {
        // 911 is refused as already generated, while 901 and 903 succeed and end with different
        // pay subject versions, 502 and 601.
        OperationResult result = run(DETAIL, "donothing_modifypaysubjectv", new Object[] {901L, 903L, 911L}, "pageid=p2");
        assertEquals(List.of(901L, 903L), result.getSuccessPkIds());
        assertEquals(List.of("支付明细已生成代发单，无法修改支付科目。"), messages(result));
        assertEquals(502L, value("select fpaysubjecthisid from t_hsas_paydetail where fid = 901"));
        assertEquals(601L, value("select fpaysubjecthisid from t_hsas_paydetail where fid = 903"));
    }
}
