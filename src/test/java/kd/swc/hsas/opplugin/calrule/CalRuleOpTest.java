/*
 * Tests calculation rules and item groups on seed/calrule.sql: save, submit, audit, confirm
 * change, row checks, and the prompts raised on submit and audit. Most tests use run. The prompt
 * tests call OperationServiceHelper.executeOperate directly and reuse one OperateOption, so an
 * answer stored under interactionconfirmresult, keyed by sponsor class name, is seen by the next
 * call. A first call returns the sponsor and the prompt text. Answering "Yes" lets the repeat go
 * on to the next prompt or finish, while "No" cancels.
 */
package kd.swc.hsas.opplugin.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.opplugin.OpTestSupport;

/** Calculation rules and item groups: save, submit, audit, confirm change, and their confirmation prompts. */
class CalRuleOpTest extends OpTestSupport {

    /**
     * The save prompt is keyed by this class name; the audit prompt's key is derived by replacing
     * Save with Audit.
     */
    private static final String SPONSOR = "kd.swc.hsas.opplugin.web.basedata.CalRuleSaveOp";
    /**
     * Status A is saved, B submitted and C audited, as asserted below.
     */
    private static final String STATUS = "select fstatus from t_hsas_calrule where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/calrule.sql");
    }

    @Test
    void saveRuleRejectsFormulaWithMissingItem() {
        // Rule 1002's formula uses Bonus, which is not among its items, so only 1001 saves.
        OperationResult result = run("hsas_calrule", "save", new Object[] {1001L, 1002L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("Gross formula：计算公式使用的薪酬项目未全部添加，缺少Bonus"), messages(result));
    }

    @Test
    void auditRule() {
        OperationResult result = run("hsas_calrule", "audit", new Object[] {1001L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals("C", value(STATUS, 1001));
    }

    @Test
    void auditRefusesGrossPayWithoutFormula() {
        // Clearing the formula of row 10013 and making its source 2 leaves gross pay with no
        // formula, so the audit fails and the rule stays in A.
        exec("update t_hsas_calruleitem set fformulaid = 0, fdatasource = '2' where fentryid = 10013");
        OperationResult result = run("hsas_calrule", "audit", new Object[] {1001L});
        assertEquals(List.of("总薪资项目（Gross pay）未设置计算公式。"), messages(result));
        assertEquals("A", value(STATUS, 1001));
    }

    @Test
    void confirmChangeOfRuleVersion() {
        assertEquals(List.of(1201L), run("hsas_calrulehis", "donothing_confirmchange", new Object[] {1201L}).getSuccessPkIds());
    }

    @Test
    void saveKeepsStoredAreaOfExistingRule() {
        // The rule is loaded and changed in memory, then saved. The stored area 1 and country 0
        // are kept, so save does not take these fields from the object.
        DynamicObject[] rules = EntityStore.load("hsas_calrule", new QFilter[] {new QFilter("id", "=", 1001L)}, null, 0);
        rules[0].set("areatype", "2");
        rules[0].set("country", 2L);
        assertEquals(List.of(1001L), OperationServiceHelper.executeOperate("save", "hsas_calrule", rules, OperateOption.create()).getSuccessPkIds());
        assertEquals("1", value("select fareatype from t_hsas_calrule where fid = 1001"));
        assertEquals(0L, value("select fcountryid from t_hsas_calrule where fid = 1001"));
    }

    @Test
    void ruleRowChecks() {
        // row 1 pays out a number item; row 2 converts a text item
        exec("update t_hsas_calruleitem set fispayoutitem = TRUE, fsalaryitemid = 105 where fentryid = 10011");
        exec("update t_hsas_calruleitem set fisconvert = '1', fsalaryitemid = 106 where fentryid = 10012");
        assertEquals(List.of("第1行分录，只可将数据类型=金额的薪酬项目设置为实发项目",
            "第2行分录，只有数据类型为金额或数值类型的薪酬项目，分段是否折算才能设置为是"), messages(run("hsas_calrule", "save", new Object[] {1001L})));
    }

    @Test
    void itemGroupRowChecks() {
        // Five rows, numbered 4 to 8, are appended to group 1101, each breaking one rule; row 7
        // repeats item 101 of row 1, and the messages follow row order.
        exec("insert into t_hsas_calitemgroupentry (fentryid, fid, fseq, fsalaryitemid, fformulaid, fdatasource) values"
            + " (11014, 1101, 4, 104, 201, '1'), (11015, 1101, 5, 105, 201, '2'), (11016, 1101, 6, 2001, 0, '2'),"
            + " (11017, 1101, 7, 101, 0, '2'), (11018, 1101, 8, 106, 0, '1')");
        assertEquals(List.of("第4行分录，数据来源为计算公式时，填写的薪酬项目与计算公式基本信息中的薪酬项目不一致",
            "第5行分录，数据来源不是计算公式时，计算公式编码或计算公式名称不能维护值",
            "第6行分录，薪酬项目不能设置为分段折算分子或分段折算分母",
            "第7行分录，薪酬项目与第1行分录的薪酬项目重复",
            "第8行分录，数据来源为计算公式时，计算公式名称不能为空"),
            messages(run("hsas_calitemgroup", "donothing_confirmchange", new Object[] {1101L})));
    }

    @Test
    void formulaNeedingFunctionItemAsksFirst() {
        OperateOption option = OperateOption.create();
        // The first submit stops on a prompt naming the missing Work days item.
        OperationResult first = OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, option);
        assertEquals(SPONSOR, first.getInteractionSponsor());
        assertTrue(first.getInteractionParameters().get("message").toString().contains("缺少Work days"));
        // The Yes answer is keyed by SPONSOR, so the repeat with the same option submits and sets
        // status B.
        option.setVariableValue("interactionconfirmresult", "{\"" + SPONSOR + "\":\"Yes\"}");
        assertEquals(List.of(1003L), OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, option).getSuccessPkIds());
        assertEquals("B", value(STATUS, 1003));
    }

    @Test
    void eachPromptIsAskedOnceAndNoStops() {
        OperateOption option = OperateOption.create();
        // Setting this text in advance makes a second prompt follow the first.
        option.setVariableValue("confirmTotalSalNoFormulaMsg", "Gross pay has no formula");
        OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, option);
        option.setVariableValue("interactionconfirmresult", "{\"" + SPONSOR + "\":\"Yes\"}");
        OperationResult second = OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, option);
        // After the first Yes, the next prompt carries the preset text.
        assertEquals("Gross pay has no formula", second.getInteractionParameters().get("message"));
        option.setVariableValue("interactionconfirmresult", "{\"" + SPONSOR + "\":\"Yes\"}");
        assertEquals(List.of(1003L), OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, option).getSuccessPkIds());

        // a "No" to the first prompt ends the submit: the later prompt is not asked
        exec("update t_hsas_calrule set fstatus = 'A' where fid = 1003");
        OperateOption refused = OperateOption.create();
        refused.setVariableValue("confirmTotalSalNoFormulaMsg", "Gross pay has no formula");
        refused.setVariableValue("interactionconfirmresult", "{\"" + SPONSOR + "\":\"No\"}");
        // A No to the first prompt cancels the submit, with no further sponsor and the status
        // unchanged.
        OperationResult cancelled = OperationServiceHelper.executeOperate("submit", "hsas_calrule", new Object[] {1003L}, refused);
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getInteractionSponsor());
        assertEquals("A", value(STATUS, 1003));
        // the audit too
        OperateOption audit = OperateOption.create();
        audit.setVariableValue("confirmTotalSalNoFormulaMsg", "Gross pay has no formula");
        // The derived key is kd.swc.hsas.opplugin.web.basedata.CalRuleAuditOp, so No answers the
        // audit prompt and the rule stays in A.
        audit.setVariableValue("interactionconfirmresult", "{\"" + SPONSOR.replace("Save", "Audit") + "\":\"No\"}");
        assertNull(OperationServiceHelper.executeOperate("audit", "hsas_calrule", new Object[] {1003L}, audit).getInteractionSponsor());
        assertEquals("A", value(STATUS, 1003));
    }

    @Test
    void saveItemGroupChecksArea() {
        // Group 1102 fails on its area; once country 2 is set, its first row's item no longer fits
        // that country.
        OperationResult result = run("hsas_calitemgroup", "save", new Object[] {1101L, 1102L});
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals(List.of("请正确填写国家地区内容。"), messages(result));
        exec("update t_hsas_calitemgroup set fcountryid = 2 where fid = 1102");
        assertEquals(List.of("第1行分录，请正确填写国家地区符合的薪酬项目。"), messages(run("hsas_calitemgroup", "submit", new Object[] {1102L})));
    }

    @Test
    void itemGroupWithoutRows() {
        // With every row deleted, the audit asks for the item composition.
        exec("delete from t_hsas_calitemgroupentry where fid = 1101");
        assertEquals(List.of("请填写“薪酬项目构成及计算公式”"), messages(run("hsas_calitemgroup", "audit", new Object[] {1101L})));
    }
}
