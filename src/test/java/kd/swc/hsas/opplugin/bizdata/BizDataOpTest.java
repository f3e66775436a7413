/*
 * Runs business-data operations on bills seeded from seed/bizdata.sql and checks the result
 * together with the stored columns read by BILL. A save with save=true is the form path and stores
 * data source 2. A save without it parses ftextvalue and stores data source 3. The two paths raise
 * different checks. Filing and unauditing are tested for their preconditions on audit status and
 * task use.
 */
package kd.swc.hsas.opplugin.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

/** Business data: form save, import save, file and unaudit. */
class BizDataOpTest extends OpTestSupport {

    /**
     * Reads the value text and data source, the file status, and the person, org, position and job
     * fields that a save fills in.
     */
    private static final String BILL = "select ftextvalue, fdatasources, ffilestatus, fpersonid, fadminorgid, fpositionid, fjobid"
        + " from t_hsas_bizdata where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/bizdata.sql");
    }

    @Test
    void formSaveWritesValueTextAndPosition() {
        // Bill 3002 gets the text "40" from its typed value, plus org 73 and job 93 from the
        // employment data.
        OperationResult result = run("hsas_bizdata", "save", new Object[] {3001L, 3002L, 3003L}, "save=true");
        assertEquals(List.of(3001L, 3002L, 3003L), result.getSuccessPkIds());
        Map<String, Object> bill = rows(BILL, 3002).get(0);
        assertEquals("40", bill.get("ftextvalue"));
        assertEquals("2", bill.get("fdatasources"));
        assertEquals(73L, bill.get("fadminorgid"));
        assertEquals(93L, bill.get("fjobid"));
        // a salary-file bill takes the file's own employment record and its person
        bill = rows(BILL, 3003).get(0);
        assertEquals("12.5", bill.get("ftextvalue"));
        assertEquals(11L, bill.get("fpersonid"));
        assertEquals(81L, bill.get("fpositionid"));
        assertEquals(91L, bill.get("fjobid"));
    }

    @Test
    void salaryFileWithoutRecordFallsBackToPersonsPrimaryPosition() {
        // Bill 3004 has a salary file but no employment record, so person 12's primary position 83
        // and its job 93 are used.
        run("hsas_bizdata", "save", new Object[] {3004L}, "save=true");
        Map<String, Object> bill = rows(BILL, 3004).get(0);
        assertEquals(12L, bill.get("fpersonid"));
        assertEquals(83L, bill.get("fpositionid"));
        assertEquals(93L, bill.get("fjobid"));
    }

    @Test
    void formSaveChecksLengthRangeAndDates() {
        // Each update breaks one rule on a different bill: text longer than the item's length, a
        // long value of 101 above the maximum, and an end date before the start. The messages come
        // in bill order.
        exec("update t_hsas_bizdata set ftextvalue = 'abcdef' where fid = 3001");
        exec("update t_hsas_bizdata set flongvalue = 101 where fid = 3002");
        exec("update t_hsas_bizdata set fbsled = '2024-02-01' where fid = 3003");
        assertEquals(List.of("Zhang San的\"Note\"的值不可大于在业务项目的数据长度", "Li Si的\"Overtime hours\"的值需在业务项目的最小输入值和最大输入值内",
            "Zhang San的\"Meal allowance\"失效日期不可小于生效日期"),
            messages(run("hsas_bizdata", "save", new Object[] {3001L, 3002L, 3003L}, "save=true")));
    }

    @Test
    void importSaveParsesTextValues() {
        // Import save refuses 3002 for an empty value and 3007 for a non-integer text. The boolean
        // value of 3006 is stored as "1" with data source 3 and file status 0.
        OperationResult result = run("hsas_bizdata", "save", new Object[] {3001L, 3002L, 3005L, 3006L, 3007L});
        assertEquals(List.of(3001L, 3005L, 3006L), result.getSuccessPkIds());
        assertEquals(List.of("Li Si的\"Overtime hours\"的值不可为空", "Zhang San的\"Overtime hours\"数据类型为整数，请按格式填写值内容"), messages(result));
        Map<String, Object> bill = rows(BILL, 3006).get(0);
        assertEquals("1", bill.get("ftextvalue"));
        assertEquals("3", bill.get("fdatasources"));
        assertEquals("0", bill.get("ffilestatus"));
        assertEquals(71L, rows(BILL, 3005).get(0).get("fadminorgid"));
    }

    @Test
    void importChecksTypesAndLevel() {
        // The updates give 3005 an impossible date, 3006 text that is neither yes nor no, 3003 no
        // salary file (which breaks the item's level) and 3007 item 903 with an out-of-range 2000.
        // The level message for 3003 comes first.
        exec("update t_hsas_bizdata set ftextvalue = '2024-02-30' where fid = 3005");
        exec("update t_hsas_bizdata set ftextvalue = 'maybe' where fid = 3006");
        exec("update t_hsas_bizdata set fsalaryfileid = 0, ftextvalue = '1e5' where fid = 3003");
        exec("update t_hsas_bizdata set fbizitemid = 903, fsalaryfileid = 41, ftextvalue = '2000' where fid = 3007");
        assertEquals(List.of("\"Meal allowance\"请按业务项目的适用级别（计薪人员、发薪档案）选择引入模板填写引入的业务数据",
            "Zhang San的\"Return date\"数据类型为日期，填写格式为2020-01-01", "Zhang San的\"Night shift\"的值请输入是或否",
            "Zhang San的\"Meal allowance\"的值需在业务项目的最小输入值和最大输入值内"),
            messages(run("hsas_bizdata", "save", new Object[] {3003L, 3005L, 3006L, 3007L})));
    }

    @Test
    void fileNeedsAuditedBill() {
        // Filing needs an audited bill: 3002 is refused, and 3001 gets file status 1.
        OperationResult result = run("hsas_bizdata", "file", new Object[] {3001L, 3002L});
        assertEquals(List.of(3001L), result.getSuccessPkIds());
        assertEquals(List.of("Li Si的\"Overtime hours\"业务数据审核状态必须为已审核才能归档"), messages(result));
        assertEquals("1", rows(BILL, 3001).get(0).get("ffilestatus"));
    }

    @Test
    void unauditRefusesBillUsedByTask() {
        // Bill 3001 is used by a calculation task, so it stays audited, while 3003 goes back to
        // status A.
        OperationResult result = run("hsas_bizdata", "unaudit", new Object[] {3001L, 3003L});
        assertEquals(List.of(3003L), result.getSuccessPkIds());
        assertEquals(List.of("Zhang San的\"Note\"业务数据已被核算任务引用，不允许反审核"), messages(result));
        assertEquals("A", value("select fbillstatus from t_hsas_bizdata where fid = 3003"));
    }
}
