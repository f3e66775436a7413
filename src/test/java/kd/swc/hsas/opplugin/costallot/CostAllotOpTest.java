/*
 * Exercises the cost-allocation operations against seeded rows: building allocation bills from
 * details, deleting details and bills, cancelling a finance submission, and the save, submit,
 * audit, disable and scope rules of allocation templates. Each test calls the inherited run helper
 * with an entity, an operation key and primary keys. It then checks the OperationResult's success
 * ids and messages and reads the affected tables back with SQL. The @BeforeEach seed gives every
 * test the same starting rows, so a test can change data without affecting the next one.
 */
package kd.swc.hsas.opplugin.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class CostAllotOpTest extends OpTestSupport {

    /**
     * Reads one detail's bill status, the bill number it is linked to and the linked bill id; the
     * placeholder takes the detail fid.
     */
    private static final String DETAIL = "select fallotbillstatus, fallotbill, fallotid from t_hsas_allotdetail where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/costallot.sql");
    }

    @Test
    void buildBillsPerOrgAndTemplate() {
        // All three details succeed, but the query below finds only two new bills, so more than
        // one detail is grouped into a single bill.
        OperationResult result = run("hsas_allotdetail", "donothing_buildallotbill", new Object[] {1001L, 1002L, 1003L});
        assertEquals(3, result.getSuccessPkIds().size());
        // fid > 900000000 keeps only the bills this build created and leaves out the seeded bills
        // 2001 and 2002; ordering by fid fixes which total is compared with 150 and which with
        // 200.
        List<Object> totals = rows("select ftotalamount from t_hsas_allotbill where fid > 900000000 order by fid").stream()
            .map(r -> r.get("ftotalamount")).toList();
        assertEquals(2, totals.size());
        // compareTo is used instead of equals so that a scale difference, for example 150 against
        // 150.00, does not fail the check.
        assertEquals(0, new java.math.BigDecimal("150").compareTo((java.math.BigDecimal) totals.get(0)));
        assertEquals(0, new java.math.BigDecimal("200").compareTo((java.math.BigDecimal) totals.get(1)));
        var detail = rows(DETAIL, 1002).get(0);
        assertEquals("B", detail.get("fallotbillstatus"));
        // The bill number stored on the detail must be the number of the bill that its fallotid
        // points at.
        assertEquals(value("select fbillno from t_hsas_allotbill where fid = ?", detail.get("fallotid")), detail.get("fallotbill"));
        // No non-empty lock map is left under allotbill_lockeddetail once the build ends, so the
        // details are not held afterwards.
        assertEquals(0L, value("select count(*) from t_standin_appcache where fkey = 'allotbill_lockeddetail' and fvalue <> '{}'"));
    }

    @Test
    void buildRefusesBuiltDetailAndDetailsLockedByAnotherUser() {
        // Detail 1003 builds on its own in the first test, but selected together with the already
        // built 1004 it stays at status A.
        run("hsas_allotdetail", "donothing_buildallotbill", new Object[] {1003L, 1004L});
        assertEquals("A", rows(DETAIL, 1003).get(0).get("fallotbillstatus"));
        // The cache is emptied and then given a lock map that holds detail 1003 for user 2, so the
        // next build has to refuse 1003.
        exec("delete from t_standin_appcache");
        exec("insert into t_standin_appcache (fregion, fkey, fvalue) values ('hsas', 'allotbill_lockeddetail', '{\"1003\":\"2\"}')");
        run("hsas_allotdetail", "donothing_buildallotbill", new Object[] {1003L});
        // Only the two seeded bills exist, and the other user's lock entry comes back unchanged.
        assertEquals(2L, value("select count(*) from t_hsas_allotbill"));
        assertEquals("{\"1003\":\"2\"}", value("select fvalue from t_standin_appcache where fkey = 'allotbill_lockeddetail'"));
    }

    @Test
    void deleteDetailsOfCalTablesWithoutBills() {
        // 1001 is deleted; 1005 is refused because other details of the same calc record already
        // have a bill.
        OperationResult result = run("hsas_allotdetail", "donothing_delete", new Object[] {1001L, 1005L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("王五相同薪资核算记录的部分分摊明细已生成分配单，此分摊明细不能删除"), messages(result));
        // every detail of calc record 501 goes, and the record is no longer allotted
        assertEquals(0L, value("select count(*) from t_hsas_allotdetail where fcaltableid = 501"));
        // Calc record 501 returns to allotment status A, while 503, which still has details, stays
        // at B.
        assertEquals("A", value("select fallotstatus from t_hsas_caltable where fid = 501"));
        assertEquals("B", value("select fallotstatus from t_hsas_caltable where fid = 503"));
    }

    @Test
    void deleteBuiltDetailNamesTheBill() {
        // 1004 already has a bill, so it is refused and both details of calc record 503 remain.
        OperationResult result = run("hsas_allotdetail", "donothing_delete", new Object[] {1004L});
        assertEquals(List.of("王五已生成费用分配单，不能删除明细记录！"), messages(result));
        assertEquals(2L, value("select count(*) from t_hsas_allotdetail where fcaltableid = 503"));
    }

    @Test
    void deleteBillsUnlinksDetails() {
        // Deleting both bills resets the linked detail 1004 to status A, with an empty bill
        // number, a zero bill id and empty feedback.
        OperationResult result = run("hsas_allotbill", "delete", new Object[] {2001L, 2002L});
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals(0L, value("select count(*) from t_hsas_allotbill"));
        var detail = rows("select fallotbillstatus, fallotbill, fallotid, fallotbillfeedback from t_hsas_allotdetail where fid = 1004").get(0);
        assertEquals(List.of("A", "", 0L, ""), List.of(detail.get("fallotbillstatus"), detail.get("fallotbill"),
            detail.get("fallotid"), detail.get("fallotbillfeedback")));
    }

    @Test
    void cancelFinanceSubmission() {
        // After the cancel, every bill has financing and accounting status A and no detail keeps
        // any feedback text.
        run("hsas_allotbill", "donothing_cancelsubmit", new Object[] {2001L, 2002L});
        assertEquals(0L, value("select count(*) from t_hsas_allotbill where ffinancingstatus <> 'A' or ffinaccountstatus <> 'A'"));
        assertEquals(0L, value("select count(*) from t_hsas_allotdetail where fallotbillfeedback <> ''"));
    }

    @Test
    void saveAndSubmitTemplateCheckDimensions() {
        // Keys are passed as 12, 13, 11 and only 11 saves; the three refusals are missing
        // allocation info, a repeated department attribute on row 4, and identical summary
        // conditions on rows 1 to 3.
        OperationResult save = run("hsas_allottpl", "save", new Object[] {12L, 13L, 11L});
        assertEquals(List.of(11L), save.getSuccessPkIds());
        assertEquals(List.of("请设置分配信息", "第4行 部门属性重复出现！", "第1、2、3行 汇总条件完全相同！"), messages(save));
        OperationResult submit = run("hsas_allottpl", "submit", new Object[] {12L, 13L, 11L});
        assertEquals(List.of(11L), submit.getSuccessPkIds());
        // Submit reports the same faults, but with no space after the row numbers.
        assertEquals(List.of("请设置分配信息", "第4行部门属性重复出现！", "第1、2、3行汇总条件完全相同！"), messages(submit));
        // Submit moves 11 to status B, and the refused 13 stays at A.
        assertEquals("B", value("select fstatus from t_hsas_allottpl where fid = 11"));
        assertEquals("A", value("select fstatus from t_hsas_allottpl where fid = 13"));
    }

    @Test
    void auditUnauditAndDisableTemplate() {
        // Audit sets status C and enable flag 1, unaudit then sets the flag to 2, and disabling
        // template 11 turns off all its scopes while scope 33, which belongs to another template,
        // stays enabled.
        run("hsas_allottpl", "audit", new Object[] {12L});
        assertEquals("C", value("select fstatus from t_hsas_allottpl where fid = 12"));
        assertEquals("1", value("select fenable from t_hsas_allottpl where fid = 12"));
        run("hsas_allottpl", "unaudit", new Object[] {12L});
        assertEquals("2", value("select fenable from t_hsas_allottpl where fid = 12"));
        run("hsas_allottpl", "disable", new Object[] {11L});
        assertEquals("0", value("select fenable from t_hsas_allottpl where fid = 11"));
        assertEquals(0L, value("select count(*) from t_hsas_allottplscope where fallottplid = 11 and fenable <> '0'"));
        assertEquals("1", value("select fenable from t_hsas_allottplscope where fid = 33"));
    }

    @Test
    void scopeSettingNeedsEnabledTemplate() {
        // 11 passes and 12 is refused because that template is not enabled.
        OperationResult result = run("hsas_allottpl", "donothing_setting", new Object[] {11L, 12L});
        assertEquals(List.of(11L), result.getSuccessPkIds());
        assertEquals(List.of("模版未启用，不能设置适用范围！"), messages(result));
    }

    @Test
    void deleteScopesKeepsAuditedEnabledOne() {
        // 31 is refused with a message naming TPL01 and AD01; 32 and 33 are deleted, so 31 is the
        // only scope left.
        OperationResult result = run("hsas_allottplscope", "delete", new Object[] {31L, 32L, 33L});
        assertEquals(List.of(32L, 33L), result.getSuccessPkIds());
        assertTrue(messages(result).get(0).contains("TPL01") && messages(result).get(0).contains("AD01"));
        assertEquals(List.of(31L), rows("select fid from t_hsas_allottplscope").stream().map(r -> r.get("fid")).toList());
    }
}
