/*
 * Drives calculation-table operations on seed/cal.sql: audit, approve, disapprove, pay-detail
 * creation, deleting calculation persons, unaudit, finish and payslip publishing. The op helper
 * binds the entity number so each test names only the operation, keys and options. Assertions read
 * fcalstate, fpaystate, fsalarystatus and the pay-detail table. As seen here, a row is in state 3
 * before audit, 4 when audited, 9 when approved and 10 when finished, and child rows follow their
 * parent.
 */
package kd.swc.hsas.opplugin.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class CalTableOpTest extends OpTestSupport {

    private static final String CALTABLE = "hsas_caltable";
    private static final String CALSTATE = "select fcalstate from t_hsas_caltable where fid = ?";
    private static final String PAYSTATE = "select fpaystate from t_hsas_caltable where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/cal.sql");
    }

    /**
     * Only forwards to run with CALTABLE as the entity.
     */
    private static OperationResult op(String op, Object[] ids, String... vars) {
        return run(CALTABLE, op, ids, vars);
    }

    @Test
    void auditCalculatedRowsWithTheirChildren() {
        // Row 1003 is already audited and is skipped with a message; child 1011 of an audited
        // parent moves to 4 as well.
        OperationResult result = op("audit", new Object[] {1001L, 1002L, 1003L});
        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals(List.of("档案编号为F403的核算记录已经审核，无需再次审核。"), messages(result));
        assertEquals(4, value(CALSTATE, 1011));
    }

    @Test
    void approveAuditedRowsWithTheirChildren() {
        // Row 1004 is in stop-pay state and stays at 4, while approving 1014 carries its child
        // 1017 to 9.
        OperationResult result = op("approve", new Object[] {1003L, 1014L, 1004L});
        assertEquals(List.of(1003L, 1014L), result.getSuccessPkIds());
        assertEquals(List.of("档案编号为F404的核算记录为终止发放状态，无法直接审批。"), messages(result));
        assertEquals(9, value(CALSTATE, 1017));
        assertEquals(4, value(CALSTATE, 1004));
    }

    @Test
    void disapproveDeletesUnpaidDetails() {
        // With isdeldetail=true the unpaid details of 1006 are deleted, leaving only 7003, and
        // 1006 and 1016 drop to pay state 0. Row 1007 is refused because its details are in
        // payment.
        OperationResult result = op("disapprove", new Object[] {1006L, 1007L}, "isdeldetail=true");
        assertEquals(List.of(1006L), result.getSuccessPkIds());
        assertEquals(List.of("档案编号为F404的核算记录生成的对应明细已在付款中，无法直接反审批。"), messages(result));
        assertEquals(List.of(7003L), ids("select fid from t_hsas_paydetail order by fid"));
        assertEquals(4, value(CALSTATE, 1006));
        assertEquals("0", value(PAYSTATE, 1006));
        assertEquals("0", value(PAYSTATE, 1016));
    }

    @Test
    void disapproveWithoutDeletingKeepsHeldUnpaidRowsAndClearsReleasedOnes() {
        // Without deleting, a row with generated details is refused until fonholdstatus is set to
        // 1; after that it succeeds and detail 7003 is kept.
        OperationResult held = op("disapprove", new Object[] {1006L});
        assertEquals(List.of("档案编号为F403的核算记录核算状态已生成明细，无法直接反审批。"), messages(held));
        exec("update t_hsas_caltable set fonholdstatus = '1' where fid = 1006");
        assertEquals(List.of(1006L), op("disapprove", new Object[] {1006L}).getSuccessPkIds());
        assertEquals(List.of(7003L), ids("select fid from t_hsas_paydetail order by fid"));
    }

    @Test
    void createPayDetailsFromPaySettings() {
        // Row 1006 already has details and is refused. The other two are built from the pay
        // settings, with 405 in the salary key list and 406 in the quit list.
        OperationResult result = op("donothing_createpaydetail", new Object[] {1005L, 1013L, 1006L}, "caltaskid=500",
            "pageid=p1", "salaryKeyList=[405]", "quitSalaryKeyList=[406]");
        assertEquals(List.of(1005L, 1013L), result.getSuccessPkIds());
        assertEquals(List.of("档案编号为F403的核算记录已生成发放明细，无法再次生成。"), messages(result));
        // Base split 60% in yuan and 40% in dollars at the rate in force; Allowance from the calculation; Bonus as
        // "other"; the quit person's October setting (100%); Tax is no payout item
        assertEquals(List.of("1005/11/1/6000", "1005/11/2/560", "1005/12/1/3000", "1005/13/1/500", "1013/11/1/8000",
            "1013/13/1/200"), rows("select fcaltableid, fsalaryitemid, fpaycurrencyid, fpayamount from t_hsas_paydetail "
            + "where fid > 9000 order by fcaltableid, fsalaryitemid, fpaycurrencyid").stream()
            .map(r -> r.get("fcaltableid") + "/" + r.get("fsalaryitemid") + "/" + r.get("fpaycurrencyid") + "/"
                + ((BigDecimal) r.get("fpayamount")).stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        // The row that got details, and 1015, are marked with pay state 1.
        assertEquals("1", value(PAYSTATE, 1005));
        assertEquals("1", value(PAYSTATE, 1015));
    }

    @Test
    void createPayDetailWithoutPaySettingRollsBack() {
        // With both keys in the salary list and no quit list, a missing pay setting throws and the
        // whole run rolls back: no new details, and pay state stays 0.
        assertThrows(RuntimeException.class, () -> op("donothing_createpaydetail", new Object[] {1005L, 1013L},
            "caltaskid=500", "pageid=p1", "salaryKeyList=[405,406]"));
        assertEquals(0L, value("select count(*) from t_hsas_paydetail where fid > 9000"));
        assertEquals("0", value(PAYSTATE, 1005));
    }

    @Test
    void deleteCalPersonsOfTheTask() {
        // Rows 1001 and 1002 are deleted along with 1001's child 1011 and its entry rows; audited
        // 1003 is refused and remains.
        OperationResult result = op("donothing_delcalperson", new Object[] {1001L, 1002L, 1003L}, "calTaskId=500");
        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals(List.of("档案编号为F403的核算记录已经审核，无法删除核算人员，请先反审核。"), messages(result));
        assertEquals(List.of(1003L), ids("select fid from t_hsas_caltable where fid in (1001, 1002, 1003, 1011)"));
        assertEquals(0L, value("select count(*) from t_hsas_caltableentry where fid = 1001"));
    }

    @Test
    void deleteCalPersonsOfAnotherTaskDeletesNothing() {
        // Task 501 is not the rows' task, so 1001 and its child 1011 remain.
        op("donothing_delcalperson", new Object[] {1001L}, "calTaskId=501");
        assertEquals(List.of(1001L, 1011L), ids("select fid from t_hsas_caltable where fid in (1001, 1011) order by fid"));
    }

    @Test
    void unauditChecksStateStopPayAndAllocationBills() {
        // Only 1003 returns to 3. Row 1012 is blocked by a submitted allocation bill, 1009 is
        // already approved and 1004 is stop-pay; the allocation message is listed first.
        OperationResult result = op("unaudit", new Object[] {1003L, 1012L, 1009L, 1004L});
        assertEquals(List.of(1003L), result.getSuccessPkIds());
        assertEquals(List.of("Dan（F404）：反审核失败！原因：费用分配单已提交财务，不允许直接反审核。建议：将分配单（AB-001）撤销提交财务并删除，然后再反审核。",
            "档案编号为F402的核算记录已经审批，无法反审核。", "档案编号为F404的核算记录为终止发放状态，无法反审核。"), messages(result));
        assertEquals(3, value(CALSTATE, 1003));
    }

    @Test
    void finishAndRevokeFinish() {
        // Only 1009 finishes and reaches 10: 1008 has already finished, and 1002 is neither
        // directly approved nor passed.
        OperationResult finish = op("finish", new Object[] {1009L, 1008L, 1002L});
        assertEquals(List.of(1009L), finish.getSuccessPkIds());
        assertEquals(List.of("档案编号为 F401 的核算记录已经结束，不能再做结束操作。", "档案编号为 F402 状态不为直接审批/审批通过，无法结束。"),
            messages(finish));
        // Row 1008 goes back to 9, and 1003 is refused because it was never finished.
        OperationResult revoke = op("revokefinish", new Object[] {1008L, 1003L});
        assertEquals(List.of(1008L), revoke.getSuccessPkIds());
        assertEquals(List.of("档案编号为 F403 的核算记录不是已结束状态，无法撤销结束。"), messages(revoke));
        assertEquals(10, value(CALSTATE, 1009));
        assertEquals(9, value(CALSTATE, 1008));
    }

    @Test
    void publishAndRecoverPayslips() {
        // Publishing sets salary status 3 and recovery sets 4. Publishing an already published
        // row, or recovering an unpublished one, is refused.
        assertEquals(List.of(1009L), op("createpaysalary", new Object[] {1009L}).getSuccessPkIds());
        assertEquals("3", value("select fsalarystatus from t_hsas_caltable where fid = 1009"));
        assertEquals(List.of("档案编号为F403的核算记录已发布工资条，无法再次发布。"), messages(op("createpaysalary", new Object[] {1010L})));
        assertEquals(List.of(1010L), op("recoverpaysalary", new Object[] {1010L}).getSuccessPkIds());
        assertEquals("4", value("select fsalarystatus from t_hsas_caltable where fid = 1010"));
        assertEquals(List.of("档案编号为F404的核算记录未发布工资条，无法回收。"), messages(op("recoverpaysalary", new Object[] {1007L})));
    }

    /**
     * Maps each row to its fid column, keeping the query's order.
     */
    private static List<Object> ids(String sql) {
        return rows(sql).stream().map(r -> r.get("fid")).collect(Collectors.toList());
    }
}
