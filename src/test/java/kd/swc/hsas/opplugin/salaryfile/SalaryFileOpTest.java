/*
 * Runs operations on salary files and on their history entity against seed/salaryfile.sql, then
 * checks success ids, messages, statuses and the change records written. Abandon is a two-step
 * exchange. A run without an answer returns an interaction form and its parameters and abandons
 * nothing. A second run carries the answer in the interactionconfirmresult variable and then
 * either abandons or cancels.
 */
package kd.swc.hsas.opplugin.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class SalaryFileOpTest extends OpTestSupport {

    private static final String FILE = "hsas_salaryfile";
    private static final String STATUS = "select fstatus from t_hsas_salaryfile where fid = ?";
    /**
     * JSON map from the class name of the operation that asks to the answer; %s takes "Yes" or
     * "No".
     */
    private static final String YES = "interactionconfirmresult={\"kd.swc.hsas.opplugin.web.salaryfile.SalaryFileAbandonOp\":\"%s\"}";

    @BeforeEach
    void setUp() {
        seed("seed/salaryfile.sql");
    }

    @Test
    void saveChecksPayrollGroupAndPerson() {
        // 1001 passes and 1002 is refused. All four messages belong to 1002, so the save reports
        // every payroll-group and person mismatch rather than stopping at the first.
        OperationResult result = run(FILE, "save", new Object[] {1001L, 1002L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("薪资核算组上的支付主体为总部支付主体，与您录入的支付主体分部支付主体不匹配",
            "薪资核算组上的国家地区为中国，与您录入的发薪管理属地新加坡不匹配",
            "薪资核算组上的业务单元为总部，与您录入的薪资业务单元分部不匹配",
            "该计薪人员的使用状态不是可用"), messages(result));
        // Clears the business unit of group 301. 1001 now fails, and the null value is written
        // into the message text as "null".
        exec("update t_hsas_payrollgrp set forgid = null where fid = 301");
        assertEquals(List.of("薪资核算组上的业务单元为null，与您录入的薪资业务单元总部不匹配"), messages(run(FILE, "save", new Object[] {1001L})));
    }

    @Test
    void saveOfUnauditedPersonRefusedAndValidateOnlyCancels() {
        exec("update t_hsas_person set fstatus = 'A' where fid = 401");
        assertEquals(List.of("该计薪人员的数据状态不是已审核"), messages(run(FILE, "save", new Object[] {1001L})));
        exec("update t_hsas_person set fstatus = 'C' where fid = 401");
        // Even a file that passes is cancelled when op=validate is set, so this run only checks.
        assertTrue(run(FILE, "save", new Object[] {1001L}, "op=validate").isCancelled());
    }

    @Test
    void saveAfterAuditMarksLeftFileAndRecordsPayStatus() {
        // pageId picks the cache region the operation reads. File 1002 ends at D, and one change
        // record holds new pay status "2" and creator 1, the default current user.
        assertEquals(List.of(1002L), run(FILE, "saveafteraudit", new Object[] {1002L}, "pageId=p1").getSuccessPkIds());
        assertEquals("D", value(STATUS, 1002));
        Map<String, Object> record = rows("select * from t_hsas_filechangerecord").get(0);
        assertEquals(1002L, record.get("fsalaryfileid"));
        assertEquals("2", record.get("fnewpaystatus"));
        assertEquals(1L, record.get("fcreatorid"));
    }

    @Test
    void saveAfterAuditWithUnchangedPayStatusWritesNoRecord() {
        // Puts a JSON "1" under oldPayStatus for page p1. Saving 1001 with that same pay status
        // then writes no change record, though the status is still C.
        exec("insert into t_standin_appcache (fregion, fkey, fvalue) values ('p1', 'oldPayStatus', '\"1\"')");
        run(FILE, "saveafteraudit", new Object[] {1001L}, "pageId=p1");
        assertEquals("C", value(STATUS, 1001));
        assertEquals(0L, value("select count(*) from t_hsas_filechangerecord"));
    }

    @Test
    void abandonAsksAboutReferencedFilesThenAbandons() {
        // 1003 is already abandoned and gets a message with an empty bill number before the colon.
        // The tip counts one referenced file, and the detail has one line per referencing task,
        // each ending in \r\n. 1001 stays C until the answer comes.
        OperationResult asked = run(FILE, "abandon", new Object[] {1001L, 1003L, 1004L});
        assertEquals(List.of(":数据已为废弃状态"), messages(asked));
        assertEquals("hsbp_tipconfirmdlg", asked.getInteractionFormId());
        assertEquals("有1份档案被核算任务引用，请确认是否继续废弃？", asked.getInteractionParameters().get("tipmessage"));
        assertEquals("SF0001: 该记录已经被核算任务TASK001引用\r\nSF0001: 该记录已经被核算任务TASK002引用\r\n",
            asked.getInteractionParameters().get("message"));
        assertEquals("C", value(STATUS, 1001));
        // Answering Yes abandons both 1001 and 1004, and both end at E.
        OperationResult done = run(FILE, "abandon", new Object[] {1001L, 1004L}, String.format(YES, "Yes"));
        assertEquals(List.of(1001L, 1004L), done.getSuccessPkIds());
        assertEquals("E", value(STATUS, 1001));
        assertEquals("E", value(STATUS, 1004));
    }

    @Test
    void abandonAnsweredNoKeepsFiles() {
        // Answering No cancels the run, and both files keep their earlier status.
        assertTrue(run(FILE, "abandon", new Object[] {1001L, 1004L}, String.format(YES, "No")).isCancelled());
        assertEquals("C", value(STATUS, 1001));
        assertEquals("A", value(STATUS, 1004));
    }

    @Test
    void deleteRefusedWhileCalculationRowsReferToFile() {
        // 1001 is refused once for each task that refers to it. 1004 is deleted.
        OperationResult result = run(FILE, "delete", new Object[] {1001L, 1004L});
        assertEquals(List.of(1004L), result.getSuccessPkIds());
        assertEquals(List.of("被核算任务TASK001引用不能删除", "被核算任务TASK002引用不能删除"), messages(result));
        assertEquals(0L, value("select count(*) from t_hsas_salaryfile where fid = 1004"));
    }

    @Test
    void unableChecksNewEndDate() {
        // Only 1001 accepts the new end date; 1002 and 1004 each give one refusal, in the order
        // listed.
        OperationResult result = run(FILE, "unable", new Object[] {1001L, 1002L, 1004L}, "newBrled=2024-01-31");
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("您选择的档案失效日期已维护，如果需要修改失效日期，请到档案中修改。", "失效日期必须晚于生效日期。"),
            messages(result));
        // The slashed form is refused, so newBrled must be yyyy-MM-dd.
        assertEquals(List.of("失效日期格式错误。"), messages(run(FILE, "unable", new Object[] {1001L}, "newBrled=2024/01/31")));
    }

    @Test
    void abandonFromHistoryRefusesAbandonedFile() {
        // History row 703 is already abandoned and refused. The error carries the bill number,
        // which also prefixes the message, and getBillNos lists only the row that succeeded, 701.
        OperationResult result = run("hsas_salaryfilehis", "abandon", new Object[] {701L, 703L});
        assertEquals(List.of(701L), result.getSuccessPkIds());
        assertEquals("档案编号SF0003", result.getAllErrorInfo().get(0).getBillNo());
        assertEquals(List.of("档案编号SF0003: 该档案已废弃，不能重复废弃！"), messages(result));
        assertEquals(Map.of(701L, "档案编号SF0001"), result.getBillNos());
        assertEquals("E", value("select fstatus from t_hsas_salaryfilehis where fid = 701"));
    }
}
