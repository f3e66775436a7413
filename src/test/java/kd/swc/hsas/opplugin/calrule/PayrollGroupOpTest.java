/*
 * Covers payroll groups with their change records and dependent task templates, plus pay-account
 * configurations and proration schemes, on seed/calrule.sql. Disabling or enabling a group, or
 * confirming a group version, writes fchangestatus on dependent templates; the values 0, 1 and 2
 * are asserted below. These operations can also post a message row. Tests read these tables
 * directly after each operation, so several depend on the order of calls within them.
 */
package kd.swc.hsas.opplugin.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

/** Payroll groups and their change records, pay-account configs and proration schemes. */
class PayrollGroupOpTest extends OpTestSupport {

    /**
     * Reads a template's change status by id.
     */
    private static final String CHANGE = "select fchangestatus from t_hsas_caltasknewtpl where fid = ?";

    @BeforeEach
    void setUp() {
        seed("seed/calrule.sql");
    }

    @Test
    void disableGroupMarksTemplatesAndTellsChargePerson() {
        // Disabling 401 records disabler 1 and sets templates 501 and 502 to 2, leaving 503 at 0.
        assertEquals(List.of(401L), run("hsas_payrollgrp", "disable", new Object[] {401L}).getSuccessPkIds());
        assertEquals(1L, value("select fdisablerid from t_hsas_payrollgrp where fid = 401"));
        assertEquals("2", value(CHANGE, 501));
        assertEquals("2", value(CHANGE, 502));
        assertEquals("0", value(CHANGE, 503));
        // One message goes to user 1, linking to template 501.
        assertEquals(List.of("1"), rows("select fuserids from t_standin_message").stream().map(r -> r.get("fuserids")).toList());
        assertTrue(value("select fcontenturl from t_standin_message").toString().endsWith("formId=hsas_caltasknewtpl&pkId=501&type=base"));
    }

    @Test
    void enableGroupFlagsTemplatesWithOpenChange() {
        // The group is first marked disabled, so enabling is seen to clear the date; 504 is then
        // flagged 1 and 505 left at 0.
        exec("update t_hsas_payrollgrp set fdisabledate = '2024-01-01', fdisablerid = 1 where fid = 402");
        run("hsas_payrollgrp", "enable", new Object[] {402L});
        assertNull(value("select fdisabledate from t_hsas_payrollgrp where fid = 402"));
        assertEquals("1", value(CHANGE, 504));
        assertEquals("0", value(CHANGE, 505));
        // Group 401 is still audited and can be audited again.
        assertEquals("C", value("select fstatus from t_hsas_payrollgrp where fid = 401"));
        assertEquals(List.of(401L), run("hsas_payrollgrp", "audit", new Object[] {401L}).getSuccessPkIds());
    }

    @Test
    void confirmedVersionLeavesOpenChangeForEnable() {
        // Confirming version 701 sets 501 to 1, leaves three unmarked change records for 401 and
        // posts one message for the version.
        run("hsas_payrollgrphis", "donothing_confirmchange", new Object[] {701L});
        assertEquals("1", value(CHANGE, 501));
        assertEquals(3L, value("select count(*) from t_hsas_payrollgrpchgrec where fpayrollgrpid = 401 and fismark = '0'"));
        assertEquals(1L, value("select count(*) from t_standin_message where fentitynumber = 'hsas_payrollgrphis' and fbizdataid = 701"));
        // After disabling and then enabling 401, the open change also flags 502 with 1.
        run("hsas_payrollgrp", "disable", new Object[] {401L});
        run("hsas_payrollgrp", "enable", new Object[] {401L});
        assertEquals("1", value(CHANGE, 502));
    }

    @Test
    void confirmTwoVersionsAtOnceDoesNothing() {
        // A second version, 702, is added for group 402. Confirming both at once writes no change
        // record, so the count stays 2.
        exec("insert into t_hsas_payrollgrphis (fid, fbo, fnumber, fbsed) values (702, 402, 'PG402', '2024-08-01')");
        run("hsas_payrollgrphis", "donothing_confirmchange", new Object[] {701L, 702L});
        assertEquals(2L, value("select count(*) from t_hsas_payrollgrpchgrec"));
    }

    @Test
    void savePayAccountConfig() {
        // Config 1401 saves with this map, while 1402 fails because Net pay's ratio is not 100%.
        assertEquals(List.of(1401L), run("hsas_paysalaccountconfig", "save", new Object[] {1401L}, "dataMap={\"1\":3}").getSuccessPkIds());
        OperationResult result = run("hsas_paysalaccountconfig", "save", new Object[] {1402L}, "dataMap={\"1\":2}");
        assertEquals(List.of("薪酬项目Net pay的发放比例≠100%，请修订。"), messages(result));
    }

    @Test
    void payAccountRangeAndRestChecks() {
        // Config 1403 reports unmatched brackets and a prompt about the unset rest items;
        // ignoreValidate=1 lets the same save through.
        assertEquals(List.of("员工范围1.条件设置：左括号与右括号不匹配，请重新设置。",
            "规则设置1中未对“其余”实发项目进行设置，可能影响后续生成的发放设置完整性，确认继续？"),
            messages(run("hsas_paysalaccountconfig", "save", new Object[] {1403L}, "dataMap={\"1\":1}")));
        assertEquals(List.of(1403L), run("hsas_paysalaccountconfig", "save", new Object[] {1403L}, "dataMap={\"1\":1}", "ignoreValidate=1")
            .getSuccessPkIds());
        // An empty second rule row with a non-all range and empty content yields the three
        // messages below.
        exec("insert into t_hsas_paysalacctcfgent (fentryid, fid, fseq) values (14012, 1401, 2)");
        exec("insert into t_hsas_paysalacctcfgper (fentryid, fid, fseq, fisall, frulecontent) values (140112, 14012, 1, FALSE, '')");
        assertEquals(List.of("规则设置2为空，保存失败，请至少保留一行数据。", "请填写\"员工范围2.条件设置\"。",
            "员工范围为全部时，不能添加其他配置；员工范围为条件配置时，不能包含全部。请根据需要调整。"),
            messages(run("hsas_paysalaccountconfig", "save", new Object[] {1401L}, "dataMap={\"1\":3,\"2\":0}")));
    }

    @Test
    void disablePayAccountConfigSkipsAuditedEnabledWhenAsked() {
        // With isIgnore=true, 1401 is skipped and stays enabled while 1402 is disabled; without
        // the option, 1401 is disabled.
        assertEquals(List.of(1402L), run("hsas_paysalaccountconfig", "disable", new Object[] {1401L, 1402L}, "isIgnore=true").getSuccessPkIds());
        assertEquals("1", value("select fenable from t_hsas_paysalacctcfg where fid = 1401"));
        assertEquals(List.of(1401L), run("hsas_paysalaccountconfig", "disable", new Object[] {1401L}).getSuccessPkIds());
    }

    @Test
    void saveProrationScheme() {
        // Scheme 802 has processing items under period splitting, and 803 has none under item
        // splitting; only 801 saves.
        OperationResult result = run("hsas_prorationsch", "save", new Object[] {801L, 802L, 803L});
        assertEquals(List.of(801L), result.getSuccessPkIds());
        assertEquals(List.of("分段类型为期间分段时，不可存在分段处理项目。", "分段类型为项目分段时，必须存在一个分段处理项目。"), messages(result));
    }
}
