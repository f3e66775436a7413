/*
 * Runs approval-bill operations against data reseeded from seed/approvebill.sql before each test.
 * It covers creating a bill from calculation-table rows, then submit, unsubmit, delete, form save
 * and workflow events on the bill. Each test calls the inherited run helper with an entity number,
 * an operation key, primary keys and name=value options. It then checks the success keys and
 * messages, along with the fcalstate of the affected calculation rows. As asserted here, a row is
 * in state 4 with no bill, 5 once in a bill, 6 while submitted or auditing, 7 on pass and 8 on
 * not-pass.
 */
package kd.swc.hsas.opplugin.approvebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class ApproveBillOpTest extends OpTestSupport {

    /**
     * Takes the row id as its only parameter, so every state check below reuses it.
     */
    private static final String CALSTATE = "select fcalstate from t_hsas_caltable where fid = ?";

    @BeforeEach
    void setUp() {
        // Reseeding before each test matters because every test moves row states and creates or
        // deletes bills.
        seed("seed/approvebill.sql");
    }

    @Test
    void createBillFromSelectedRows() {
        OperationResult result = run("hsas_caltable", "donothing_createapprovebill", new Object[] {1001L, 1002L, 1003L},
            "isCreateApproveFlag=true", "pageid=p1", "taskId=500", "orgId=100", "orgName=Org A");
        // Of the three selected rows only 1001 and 1002 succeed; 1003 is reported under file
        // number E303, so the bill holds two entries and a personnel total of 2.
        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals(List.of("Cai(E303)所属的核算记录生成审批单失败。"), messages(result));
        assertEquals(2, value("select ftotalpersonnum from t_hsas_approvebill where fid > 900000000"));
        assertEquals(2L, value("select count(*) from t_hsas_approvebillent where fid > 900000000"));
        // the proration child 1004 follows its summary row 1001; the stopped row 1003 stays
        assertEquals(5, value(CALSTATE, 1004));
        assertEquals(4, value(CALSTATE, 1003));
    }

    @Test
    void createBillForWholeTaskOnce() {
        // With isAll=true the bill is built from task 500 as a whole, so 1002 ends up in it
        // although only 1001 and 1005 were selected.
        OperationResult first = run("hsas_caltable", "donothing_createapprovebill", new Object[] {1001L, 1005L},
            "isCreateApproveFlag=true", "isAll=true", "pageid=p2", "taskId=500", "orgId=100", "orgName=Org A");
        assertEquals(2, first.getSuccessPkIds().size());
        // every audited or not-passed, not stopped summary row of the task is in the one bill
        assertEquals(List.of(1001L, 1002L, 1005L), rows("select fcaltableid from t_hsas_approvebillent where fid > 900000000 order by fcaltableid")
            .stream().map(r -> r.get("fcaltableid")).toList());
        // the not-passed row's old entry is reset
        assertEquals("0", value("select fauditstatus from t_hsas_approvebillent where fentryid = 20011"));
        // A second whole-task run for the same page and task adds no bill (the count stays 1) but
        // still moves 1002 into state 5.
        run("hsas_caltable", "donothing_createapprovebill", new Object[] {1002L},
            "isCreateApproveFlag=true", "isAll=true", "pageid=p2", "taskId=500", "orgId=100", "orgName=Org A");
        assertEquals(1L, value("select count(*) from t_hsas_approvebill where fid > 900000000"));
        assertEquals(5, value(CALSTATE, 1002));
    }

    @Test
    void createWithoutFlagChangesNothing() {
        // Without isCreateApproveFlag the operation creates no bill, and row 1001 stays in state
        // 4.
        run("hsas_caltable", "donothing_createapprovebill", new Object[] {1001L}, "taskId=500");
        assertEquals(0L, value("select count(*) from t_hsas_approvebill where fid > 900000000"));
        assertEquals(4, value(CALSTATE, 1001));
    }

    @Test
    void submitOneBill() {
        // A submit sets approve status C and bill status B, and moves both rows of bill 2002 (1006
        // and 1007) to 6.
        OperationResult result = run("hsas_approvebill", "submit", new Object[] {2002L});
        assertEquals(List.of(2002L), result.getSuccessPkIds());
        assertEquals("C", value("select fapprovestatus from t_hsas_approvebill where fid = 2002"));
        assertEquals("B", value("select fbillstatus from t_hsas_approvebill where fid = 2002"));
        assertEquals(6, value(CALSTATE, 1006));
        assertEquals(6, value(CALSTATE, 1007));
    }

    @Test
    void submitSeveralBillsRejectsSubmittedOne() {
        // Bill 2003 is refused with the message "specialremark" while 2002 still goes through, so
        // one bad bill does not fail the batch.
        OperationResult result = run("hsas_approvebill", "submit", new Object[] {2002L, 2003L});
        assertEquals(List.of(2002L), result.getSuccessPkIds());
        assertEquals(List.of("specialremark"), messages(result));
        assertEquals("C", value("select fapprovestatus from t_hsas_approvebill where fid = 2002"));
        assertEquals(6, value(CALSTATE, 1006));
    }

    @Test
    void unsubmit() {
        // Unsubmitting 2003 returns it to approve status A and its row 1008 to 5; 2002 yields the
        // single error.
        OperationResult result = run("hsas_approvebill", "unsubmit", new Object[] {2003L, 2002L});
        assertEquals(List.of(2003L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("A", value("select fapprovestatus from t_hsas_approvebill where fid = 2003"));
        assertEquals(5, value(CALSTATE, 1008));
    }

    @Test
    void deleteRestoresRowStates() {
        // 1006 is also in the not-passed bill 2001, still active there; 1010 is its proration child
        exec("insert into t_hsas_approvebillent (fentryid, fid, fseq, fcaltableid, fauditstatus) values (20012, 2001, 2, 1006, '1')");
        exec("insert into t_hsas_caltable (fid, fcaltaskid, fcalstate, fcalmainid) values (1010, 500, 5, 1006)");
        // Deleting 2002 removes its entries. Row 1006 and its child 1010 go to 8 because 1006 is
        // still active in not-passed bill 2001, while 1007 returns to 4.
        OperationResult result = run("hsas_approvebill", "delete", new Object[] {2002L, 2003L});
        assertEquals(List.of(2002L), result.getSuccessPkIds());
        assertEquals(0L, value("select count(*) from t_hsas_approvebillent where fid = 2002"));
        assertEquals(8, value(CALSTATE, 1006));
        assertEquals(8, value(CALSTATE, 1010));
        assertEquals(4, value(CALSTATE, 1007));
    }

    @Test
    void saveFromFormMovesAddedAndRemovedRows() {
        // A form save of 2002 moves rows added to the bill (1001 and its child 1004) to 5 and
        // removed row 1006 back to 4; 1005 and 1009 end in 8.
        run("hsas_approvebill", "save", new Object[] {2002L}, "source=FormBill", "pageid=pg");
        assertEquals(5, value(CALSTATE, 1001));
        assertEquals(5, value(CALSTATE, 1004));
        assertEquals(4, value(CALSTATE, 1006));
        assertEquals(8, value(CALSTATE, 1005));
        assertEquals(8, value(CALSTATE, 1009));
    }

    @Test
    void workflowEventsSetBillAndRowStates() {
        // Each case is event, approve status, bill status and row state. They run in order on the
        // same bill 2003, so each event starts from the state the previous one left.
        String[][] cases = {{"wfauditing", "D", "B", "6"}, {"wfauditpass", "F", "C", "7"}, {"wfauditnotpass", "E", "C", "8"},
            {"wfrejecttosubmit", "B", "A", "5"}};
        for (String[] c : cases) {
            run("hsas_approvebill", c[0], new Object[] {2003L});
            assertEquals(c[1], value("select fapprovestatus from t_hsas_approvebill where fid = 2003"), c[0]);
            assertEquals(c[2], value("select fbillstatus from t_hsas_approvebill where fid = 2003"), c[0]);
            assertEquals(Integer.valueOf(c[3]), value(CALSTATE, 1008), c[0]);
        }
        // After the whole sequence the bill carries a recent approval date.
        assertTrue(value("select frecentapprovedate from t_hsas_approvebill where fid = 2003") != null);
    }
}
