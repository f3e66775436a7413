/*
 * Covers the state rules of on-hold bills: submit, release, stop pay, undo stop pay, resend
 * message and delete. Each test passes a mix of bills that qualify and bills that do not. It then
 * checks that only the qualifying ids succeed, compares the refusal messages and reads the
 * resulting status with STATUS.
 */
package kd.swc.hsas.opplugin.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class MiscOnHoldOpTest extends OpTestSupport {

    private static final String BILL = "hsas_onholdbill";
    /**
     * Status of one on-hold bill; the placeholder takes its fid.
     */
    private static final String STATUS = "select fstatus from t_hsas_onholdbill where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/misc.sql");
    }

    @Test
    void submitRefusesHeldBillPaidRecordAndOverlappingPeriod() {
        // 1102 is already on hold, 1103's calc task is already paid and 1104 overlaps a period
        // already on hold; only 1101 is submitted, and it moves to status 2.
        OperationResult result = run(BILL, "submit", new Object[] {1101L, 1102L, 1103L, 1104L});
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals(List.of("李四(E002)：发薪档案号(SF002)为停缓发，无法提交。",
            "张三(E001)：发薪档案号(SF001)核算任务编号：CT002已付款，无法提交。",
            "李四(E002):档案编号(SF002)在2023/07/01~2023/07/31已停缓发，无法提交。"), messages(result));
        assertEquals("2", value(STATUS, 1101));
    }

    @Test
    void releaseOnlyHeldBills() {
        // Only the held bill 1102 is released, to status 1; 1101 is still saved and 1106 has been
        // stopped.
        OperationResult result = run(BILL, "release", new Object[] {1102L, 1101L, 1106L});
        assertEquals(List.of(1102L), result.getSuccessPkIds());
        assertEquals(List.of("张三(E001)：个人发薪档案(SF001)为暂存状态，无法进行解薪，请先进行停缓发再解薪。",
            "王五(E003)：发薪档案(SF003)已终止发放，无法进行解薪操作。"), messages(result));
        assertEquals("1", value(STATUS, 1102));
    }

    @Test
    void stopPayOnlyHeldBills() {
        // 1102 is stopped, to status 4; 1107 is refused because its calc task has already been
        // released.
        OperationResult result = run(BILL, "stoppay", new Object[] {1102L, 1107L});
        assertEquals(List.of("李四(E002)：核算任务(CT001)已解薪，无法进行终止发放操作。"), messages(result));
        assertEquals("4", value(STATUS, 1102));
    }

    @Test
    void undoStopPayOnlyStoppedBills() {
        // The stopped bill 1106 goes back to held status 2; 1102 is not stopped, so undoing it is
        // refused.
        OperationResult result = run(BILL, "undostoppay", new Object[] {1106L, 1102L});
        assertEquals(List.of(1106L), result.getSuccessPkIds());
        assertEquals(List.of("李四(E002)：核算任务(CT001)不为终止发放状态，无法进行撤销操作。"), messages(result));
        assertEquals("2", value(STATUS, 1106));
    }

    @Test
    void resendOnlyFailedMessages() {
        // Only 1101 is resent; the other three are refused because their message status is
        // success, sending or not sent.
        OperationResult result = run(BILL, "resendmsg", new Object[] {1101L, 1102L, 1103L, 1104L});
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals(List.of("李四（E002）个人发薪档案（SF002）消息状态为成功，不能进行重发消息操作。",
            "张三（E001）个人发薪档案（SF001）消息状态为发送中，不能进行重发消息操作。",
            "李四（E002）个人发薪档案（SF002）消息状态为未发送，不能进行重发消息操作。"), messages(result));
    }

    @Test
    void deleteOnlySavedBillsAndNoteThemForThePage() {
        // The pageId option picks the cache region: once saved bill 1101 is deleted, billNoMap
        // under pg1 maps its id to the person label, while 1107, already released, is refused.
        OperationResult result = run(BILL, "delete", new Object[] {1101L, 1107L}, "pageId=pg1");
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals(List.of("李四(E002)：发薪档案号(SF002)为已解薪，无法进行删除，只有暂存状态的数据才允许删除。"), messages(result));
        assertEquals(0L, value("select count(*) from t_hsas_onholdbill where fid = 1101"));
        assertEquals("{\"1101\":\"张三(E001)\"}",
            value("select fvalue from t_standin_appcache where fregion = 'pg1' and fkey = 'billNoMap'"));
    }
}
