package kd.swc.hsas.opplugin.salaryfilesub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.opplugin.OpTestSupport;

class SalaryFileSubTableOpTest extends OpTestSupport {

    /**
     * Confirm answers are keyed by this class name.
     */
    private static final String SPONSOR = "kd.swc.hsas.opplugin.web.salaryfile.AbstractSalaryFileSubTableHisEffectSaveOp";
    /**
     * All versions of business object 1001, ordered by start date.
     */
    private static final String VERSIONS = "select fid, fbsed, fbsled from t_hsas_paysetting where fbo = 1001 order by fbsed";

    @BeforeEach
    void setUp() {
        seed("seed/salaryfilesub.sql");
    }

    /**
     * value is raw JSON: a quoted string such as "\"Yes\"", or null.
     */
    private static String answer(String value) {
        return "interactionconfirmresult={\"" + SPONSOR + "\":" + value + "}";
    }

    private static List<String> dates(String column) {
        // Keeps the date part of the timestamp text, e.g. "2023-01-01 00:00:00.0" becomes
        // "2023-01-01".
        return rows(VERSIONS).stream().map(r -> r.get(column).toString().substring(0, 10)).toList();
    }

    private static DynamicObject newRow(String entity, Map<String, Object> fields) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fields.forEach(obj::set);
        return obj;
    }

    private static OperationResult runNew(String entity, String op, OperateOption option, DynamicObject... objs) {
        // Runs on unsaved objects. The option may be null.
        return OperationServiceHelper.executeOperate(op, entity, objs, option);
    }

    /** A new entity of the import's shape: a salary file and entry rows given as field maps. */
    private static OperationResult importSave(String entity, long salaryFile, List<Map<String, Object>> entries, String... vars) {
        DynamicObject obj = newRow(entity, Map.of("salaryfile", salaryFile));
        // Each map becomes one new entry row in list order, so "第N行" in messages follows the list
        // position.
        entries.forEach(values -> values.forEach(obj.getDynamicObjectCollection("entryentity").addNew()::set));
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            // Splits at the first '=', so a value may itself contain '='.
            option.setVariableValue(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
        }
        return runNew(entity, "importsave", option, obj);
    }

    private static DynamicObject regularItem(long salaryFile, long standardItem, String start, String end) {
        DynamicObject obj = newRow("hsas_regularitem", Map.of("salaryfile", salaryFile, "standarditem", standardItem));
        // java.sql.Date.valueOf needs "yyyy-MM-dd".
        obj.set("startdate", java.sql.Date.valueOf(start));
        obj.set("enddate", end == null ? null : java.sql.Date.valueOf(end));
        return obj;
    }

    @Test
    void effectiveSaveAddsLatestVersionAfterConfirm() {
        // The first save stops at a confirm dialog of type 0.
        OperationResult asked = run("hsas_paysetting_m", "save", new Object[] {1101L}, "pageId=p1");
        assertEquals("hsbp_confirmdlg", asked.getInteractionFormId());
        assertEquals("0", asked.getInteractionParameters().get("confirmType"));
        // After Yes, a version from 2024-01-01 to 2199-12-31 is added and the previous one now
        // ends 2023-12-31. Its two entries are copied and its id is cached under p1_newPkId.
        OperationResult result = run("hsas_paysetting_m", "save", new Object[] {1101L}, "pageId=p1", answer("\"Yes\""));
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals(List.of("2023-01-01", "2023-07-01", "2024-01-01"), dates("fbsed"));
        assertEquals(List.of("2023-06-30", "2023-12-31", "2199-12-31"), dates("fbsled"));
        Object newId = value("select fid from t_hsas_paysetting where fbsed = '2024-01-01'");
        assertEquals(2L, value("select count(*) from t_hsas_paysettingentry where fid = ?", newId));
        assertEquals(newId.toString(), value("select fvalue from t_standin_appcache where fregion = 'hsas' and fkey = 'p1_newPkId'"));
        assertEquals(2L, value("select count(*) from t_hsas_paysetting_m"));
    }

    @Test
    void effectiveSaveBetweenVersionsDeletesOrInsertsAsAnswered() {
        OperationResult asked = run("hsas_paysetting_m", "save", new Object[] {1102L});
        // Record 1102 starts inside existing history, so the dialog is type 1.
        assertEquals("1", asked.getInteractionParameters().get("confirmType"));
        // "insert" ends the earlier version on 2023-02-28 and keeps the later version.
        run("hsas_paysetting_m", "save", new Object[] {1102L}, "pageId=p1", answer("\"insert\""));
        assertEquals(List.of("2023-02-28", "2023-06-30", "2199-12-31"), dates("fbsled"));
        // Reseed so each answer starts from the same versions.
        seed("seed/salaryfilesub.sql");
        // "delete" removes the later version, and the new one runs to 2199-12-31.
        run("hsas_paysetting_m", "save", new Object[] {1102L}, "pageId=p1", answer("\"delete\""));
        assertEquals(List.of("2023-01-01", "2023-03-01"), dates("fbsed"));
        assertEquals(List.of("2023-02-28", "2199-12-31"), dates("fbsled"));
        seed("seed/salaryfilesub.sql");
        // A null answer cancels and leaves the versions as seeded.
        assertTrue(run("hsas_paysetting_m", "save", new Object[] {1102L}, "pageId=p1", answer("null")).isCancelled());
        assertEquals(List.of("2023-01-01", "2023-07-01"), dates("fbsed"));
        // For tshisbasedata the insert is refused as an overlap instead.
        assertEquals(List.of("当前版本的生效时间段“2023-03-01至2199-12-31” 与已有版本的生效时间段有重叠，请修正！"), messages(
            run("hsas_paysetting_m", "save", new Object[] {1102L}, "pageId=p1", "baseDataType=tshisbasedata", answer("\"insert\""))));
    }

    @Test
    void effectiveSaveCancelledOutsideTimeSlicesSavesNothing() {
        // Answering null outside time slices writes no history row.
        exec("insert into t_hsas_nontssubtable_m (fid, fbo, fbsed, fbsled) values (1, 0, '2024-01-01', '2199-12-31')");
        OperationResult result = run("hsas_nontssubtable_m", "save", new Object[] {1L}, "pageId=p1", answer("null"));
        assertTrue(result.isCancelled());
        assertEquals(0L, value("select count(*) from t_hsas_nontssubtablehis"));
    }

    @Test
    void effectiveSaveChecksDatesAndPayRows() {
        // The end date is moved earlier to trigger the date check. The entries get missing and
        // conflicting pay fields.
        exec("update t_hsas_paysetting_m set fbsled = '2023-12-31' where fid = 1101");
        exec("update t_hsas_paysettingentry_m set fsocialreltypeidid = 0, freceivername = '李四' where fentryid = 11011");
        exec("update t_hsas_paysettingentry_m set fpayrate = 30, fbankaccount = '6222001' where fentryid = 11012");
        assertEquals(List.of("生效日期必须早于失效日期"), messages(run("hsas_paysetting_m", "save", new Object[] {1101L})));
        exec("update t_hsas_paysetting_m set fbsled = '2199-12-31' where fid = 1101");
        OperationResult result = run("hsas_paysetting_m", "save", new Object[] {1101L}, "pageId=p1", answer("\"Yes\""));
        assertEquals(List.of("\"薪资发放设置\" 第1行：请选择银行卡。",
            "第2行支付形式为现金发放时，账户关系/账户名/银行账号/收款银行不可编辑，请清空输入内容。",
            "薪酬项目 基本工资 的发放比例 ≠ 100%，请修订。"), messages(result));
        // The refused save adds no version, so the count stays at two.
        assertEquals(2L, value("select count(*) from t_hsas_paysetting where fbo = 1001"));
    }

    @Test
    void deletePaySettingsOnlyPending() {
        // 1001 is refused as not pending. getBillNos is keyed by the id as a string.
        OperationResult result = run("hsas_paysetting", "delete", new Object[] {1001L, 1003L}, "pageId=p1");
        assertEquals(List.of("档案编号SF001:只能删除待生效的数据。"), messages(result));
        assertEquals(List.of(1003L), result.getSuccessPkIds());
        assertEquals("档案编号SF002", result.getBillNos().get("1003"));
        assertEquals(0L, value("select count(*) from t_hsas_paysettingentry where fid = 1003"));
    }

    @Test
    void saveAndDeleteCostAllocation() {
        assertEquals(List.of(1201L, 1202L), run("hsas_costallot", "save", new Object[] {1201L, 1202L}).getSuccessPkIds());
        // One of the two is refused as not pending, so one row remains.
        OperationResult result = run("hsas_costallot", "delete", new Object[] {1201L, 1202L}, "pageId=p1");
        assertEquals(List.of("档案编号SF001:只能删除待生效的数据！"), messages(result));
        assertEquals(1L, value("select count(*) from t_hsas_costallot"));
    }

    @Test
    void costAllocationRules() {
        // These edits produce both messages below. After that, a rate of 30 leaves the sum under
        // 100%.
        exec("update t_hsas_costallotentry set fisrevealdetail = TRUE, fsalaryitemid = 0, fallotrate = 0 where fentryid = 12021");
        exec("update t_hsas_costallotentry set fallotamount = 500 where fentryid = 12012");
        OperationResult result = run("hsas_costallot", "save", new Object[] {1201L, 1202L});
        assertEquals(List.of("费用分摊设置 第2行 承担比例(%)和最高承担金额有且只能有一项必填",
            "仅能有一个兜底的成本中心"), messages(result));
        exec("update t_hsas_costallotentry set fallotamount = 0, fallotrate = 30 where fentryid = 12012");
        assertEquals(List.of("第1行 有薪酬成本承担比例之和小于100%"), messages(run("hsas_costallot", "save", new Object[] {1201L})));
    }

    @Test
    void saveAndDeleteRegularItems() {
        // A new regular item is saved for file 202, and seeded item 1303 is deleted.
        OperationResult saved = runNew("hsas_regularitem", "save", null, regularItem(202, 1401, "2025-01-01", "2025-12-31"));
        assertEquals(1, saved.getSuccessPkIds().size());
        assertEquals(List.of(1303L), run("hsas_regularitem", "delete", new Object[] {1303L}).getSuccessPkIds());
        assertEquals(List.of(1301L, 1302L, (Long) saved.getSuccessPkIds().get(0)),
            rows("select fid from t_hsas_regularitem order by fid").stream().map(r -> r.get("fid")).toList());
    }

    @Test
    void regularItemRangesMustNotOverlap() {
        // The first two share file and item and overlap from 2025-06-01. The third overlaps a
        // seeded range of file 201.
        OperationResult result = runNew("hsas_regularitem", "save", null, regularItem(202, 1402, "2025-01-01", "2025-12-31"),
            regularItem(202, 1402, "2025-06-01", null), regularItem(201, 1401, "2023-12-31", "2024-03-31"));
        assertEquals(List.of("同一发薪档案下，相同的薪酬标准项目开始结束时间段不能重叠。", "该薪酬标准项目在“2023-12-31 - 2024-03-31”内已存在。"),
            messages(result));
        // The overlap with a stored range is a fatal error.
        assertEquals(ErrorLevel.FatalError, result.getAllErrorInfo().get(1).getLevel());
        // item 1301 saved again, and a version of it, are not compared with 1301 itself
        assertEquals(List.of(1351L), run("hsas_regularitemhis", "save", new Object[] {1351L}).getSuccessPkIds());
        assertEquals(List.of(1301L), run("hsas_regularitem", "save", new Object[] {1301L}).getSuccessPkIds());
    }

    @Test
    void deleteStructuresOnlyPending() {
        OperationResult result = run("hsas_salarystru", "delete", new Object[] {1501L, 1502L}, "pageId=p1");
        assertEquals(List.of("档案编号SF002:只能删除待生效的数据！"), messages(result));
        assertEquals("档案编号SF001", result.getBillNos().get("1501"));
        assertEquals(1L, value("select count(*) from t_hsas_salarystru"));
    }

    @Test
    void importValidRows() {
        // Rows with fid above 900000000 are counted as imported. The structure imports run with
        // op=validate, which cancels even valid rows, so they add none.
        assertEquals(1, importSave("hsas_paysetting", 201, List.of(Map.of("salaryitem", 501, "payrate", 100, "paytype", "1",
            "bebank", 811, "bankaccount", "6222001", "socialreltypeid", 801, "receivername", "张三"))).getSuccessPkIds().size());
        assertEquals(1, importSave("hsas_costallot", 201, List.of(Map.of("salaryitem", 501, "allotrate", 100))).getSuccessPkIds().size());
        assertEquals(1, importSave("hsas_regularitem", 201, List.of(Map.of("salaryitem", 502, "amount", 50, "type", "1")))
            .getSuccessPkIds().size());
        assertTrue(importSave("hsas_salarystru", 201, List.of(Map.of("salaryitem", 501, "amount", 8000, "calfrequency", 1601)),
            "op=validate").isCancelled());
        assertTrue(importSave("hsas_salarystru", 201, List.of(Map.of("salaryitem", 501, "amount", 8000)), "op=validate").isCancelled());
        for (String table : List.of("t_hsas_paysetting", "t_hsas_costallot", "t_hsas_regularitem", "t_hsas_salarystru")) {
            assertEquals(table.endsWith("stru") ? 0L : 1L, value("select count(*) from " + table + " where fid > 900000000"));
        }
    }

    @Test
    void importChecksPermissionAndPayRows() {
        // File 203 is outside the user's data permission.
        assertEquals(List.of("薪酬档案编号：SF003 您没有该档案管理组织的数据权限，不支持引入"),
            messages(importSave("hsas_salarystru", 203, List.of(Map.of("salaryitem", 501, "amount", 8000, "calfrequency", 1601)))));
        // Row 1 names bank 812, which is not among the person's cards. Row 2's item fails both the
        // actual-pay and country checks.
        OperationResult result = importSave("hsas_paysetting", 201, List.of(
            Map.of("salaryitem", 501, "payrate", 100, "paytype", "1", "bebank", 812, "bankaccount", "6222001", "socialreltypeid", 801,
                "receivername", "张三"),
            Map.of("salaryitem", 503, "payrate", 100, "paytype", "2", "receivername", "张三")));
        assertEquals(List.of("只允许导入计薪人员张三已有的银行卡信息，请先前往计薪人员菜单进行维护。",
            "薪酬档案编号：SF001的第2行分录 薪酬项目:SI003需包含在档案所属薪资核算组下所有计算规则中标记为实发的薪酬项目范围内 ",
            "薪酬档案编号：SF001的第2行分录 薪酬项目:SI003所属国家地区与该档案的薪资核算组所属国家地区不同"), messages(result));
    }

    @Test
    void importChecksItemsAndAmounts() {
        // Only the first four messages are compared. 100.125 has three decimals.
        assertEquals(List.of("薪酬档案编号：SF001的第1行分录 费用分摊的承担比例(%)小数位只能输出2位小数，请修改",
            "薪酬档案编号：SF001的第2行分录 薪酬项目:SI004已禁用,不支持引入",
            "薪酬档案编号：SF001的第2行分录 引入最高承担金额必须大于0",
            "薪酬档案编号：SF001的第3行分录 薪酬项目:SI005只允许引入金额类型项目 "),
            messages(importSave("hsas_costallot", 201, List.of(Map.of("salaryitem", 501, "allotrate", 100.125),
                Map.of("salaryitem", 504, "allotamount", -5), Map.of("salaryitem", 505, "allotrate", 100)))).subList(0, 4));
        // A repeated item is reported once for the pair of rows.
        assertEquals(List.of("薪酬档案编号：SF001的第1行分录 类型与薪酬项目（基本工资）分类不匹配",
            "薪酬档案编号：SF001的第2行分录 引入金额必须大于0",
            "薪酬档案编号：SF001的第3行分录 薪酬项目（公司社保）不是个人收入或个人扣减",
            "薪酬档案编号：SF001的经常性收入扣减第1行和第2行分录,薪酬项目(SI001)重复,请调整"),
            messages(importSave("hsas_regularitem", 201, List.of(Map.of("salaryitem", 501, "amount", 300, "type", "1"),
                Map.of("salaryitem", 501, "amount", 0, "type", "0"), Map.of("salaryitem", 506, "amount", 20, "type", "0")))));
        assertEquals(List.of("薪酬档案编号：SF001的第1行分录 薪酬项目:SI002只允许引入固定项目且金额类型项目 ",
            "薪资标准周期（频度）所属国家地区与该个人发薪档案的薪资核算组所属国家地区不同"),
            messages(importSave("hsas_salarystru", 201, List.of(Map.of("salaryitem", 502, "amount", 100, "calfrequency", 1602)))));
    }

    @Test
    void saveOrganisationRecordUpdatesSalaryFile() {
        // The import save of 1902 updates file 202. A normal save of 1901 updates both
        // organisation and group on file 201.
        run("hsas_empposorgrel", "save", new Object[] {1902L}, "import=true");
        assertEquals(1701L, value("select fadminorgid from t_hsas_salaryfile where fid = 202"));
        assertEquals(List.of(1901L), run("hsas_empposorgrel", "save", new Object[] {1901L}).getSuccessPkIds());
        Map<String, Object> file = rows("select fadminorgid, fempgroupid from t_hsas_salaryfile where fid = 201").get(0);
        assertEquals(1702L, file.get("fadminorgid"));
        assertEquals(1802L, file.get("fempgroupid"));
    }
}
