/*
 * Checks saving and enabling of task templates, and saving and reopening of payroll tasks, on the
 * same seed/cal.sql data as the calculation-table tests. Each test compares the success keys with
 * the ordered messages.
 */
package kd.swc.hsas.opplugin.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class CalTaskOpTest extends OpTestSupport {

    @BeforeEach
    void setUp() {
        seed("seed/cal.sql");
    }

    @Test
    void saveAndEnableTaskTemplates() {
        // Template 3002 lacks the name rule in its second row; 3001 saves.
        OperationResult save = run("hsas_caltasknewtpl", "save", new Object[] {3001L, 3002L});
        assertEquals(List.of(3001L), save.getSuccessPkIds());
        assertEquals(List.of("请填写“任务信息配置”第2行:“名称生成规则”。"), messages(save));
        // Enabling fails for 3002, whose payroll group is disabled, and 3003, whose group does not
        // exist; 3001 gets enable flag 1.
        OperationResult enable = run("hsas_caltasknewtpl", "enable", new Object[] {3001L, 3002L, 3003L});
        assertEquals(List.of(3001L), enable.getSuccessPkIds());
        assertEquals(List.of("模板所依赖的薪资核算组被禁用。", "模板所依赖的薪资核算组不存在。"), messages(enable));
        assertEquals("1", value("select fenable from t_hsas_caltasknewtpl where fid = 3001"));
    }

    @Test
    void savePayrollTasks() {
        // Task 500 is saved although two messages are still reported, one of them for the deleted
        // period.
        OperationResult result = run("hsas_calpayrolltask", "save", new Object[] {500L, 501L});
        assertEquals(List.of(500L), result.getSuccessPkIds());
        assertEquals(List.of("计算规则版本生效日期和失效日期，与薪资起止日期不相符，可能会出现错误数据，建议重新设置", "所选的期间已被删除，请重新选择期间！"),
            messages(result));
    }

    @Test
    void changedCalRuleVersionWarnsUnlessConfirmed() {
        String changed = "part_modify_and_calrulev_changed=false";
        // With this flag false the save stops on a warning and saves nothing; adding
        // ignorewarn=true lets the same save through.
        assertEquals(List.of(), run("hsas_calpayrolltask", "save", new Object[] {500L}, changed).getSuccessPkIds());
        assertEquals(List.of(500L), run("hsas_calpayrolltask", "save", new Object[] {500L}, changed, "ignorewarn=true")
            .getSuccessPkIds());
    }

    @Test
    void reopenOnlyClosedTasks() {
        // Only a closed task can be reopened, so 500 is refused and 501 succeeds.
        OperationResult result = run("hsas_calpayrolltask", "donothing_unfinish", new Object[] {500L, 501L});
        assertEquals(List.of(501L), result.getSuccessPkIds());
        assertEquals(List.of("核算任务不是已关闭状态，无法撤销。"), messages(result));
    }
}
