/*
 * Tests proration rules and proration tasks. It covers the formula-item checks on rule save and
 * the version ids a task save fills in for the task's date. It also covers the number, person and
 * file checks, the permission checks for a user without rights, and the refusal to delete a task
 * linked to a calc task. VERSIONS reads the three version ids, and the tests compare them with the
 * seeded version rows.
 */
package kd.swc.hsas.opplugin.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class MiscProrationOpTest extends OpTestSupport {

    /**
     * Scheme, position and position-row version ids stored on one task; the placeholder takes the
     * task fid.
     */
    private static final String VERSIONS =
        "select fprorationschvid, fempposinfovid, fempposinfoentvid from t_hsas_prorationtask where fid = ?";
    private static final String NO_PERM = "您没有权限操作该发薪档案，请联系管理员。";

    @BeforeEach
    void setUp() {
        seed("seed/misc.sql");
    }

    @Test
    void saveRuleChecksEachFormulaItem() {
        // 2202 is refused twice: its denominator formula and its numerator formula each use a
        // formula whose item is not the matching denominator or numerator item.
        OperationResult result = run("hsas_prorationrule", "save", new Object[] {2201L, 2202L, 2203L});
        assertEquals(List.of(2201L, 2203L), result.getSuccessPkIds());
        assertEquals(List.of("“分母公式”只可引入薪酬项目为“分段折算分母”的计算公式",
            "“分子公式”只可引入薪酬项目为“分段折算分子”的计算公式"), messages(result));
    }

    @Test
    void saveTaskFillsVersionsInForceOnItsDate() {
        // Task 904 gets scheme version 711 in advance, so the save can show that an already set
        // version is kept.
        exec("update t_hsas_prorationtask set fprorationschvid = 711 where fid = 904");
        OperationResult result = run("hsas_prorationtask", "save", new Object[] {901L, 902L, 904L});
        assertEquals(List.of(901L, 902L, 904L), result.getSuccessPkIds());
        // 2023-03-31 is the last day of scheme version 711 and of position versions 811/821
        assertEquals(Map.of("fprorationschvid", 711L, "fempposinfovid", 811L, "fempposinfoentvid", 821L), rows(VERSIONS, 901).get(0));
        // file 602 has only a deleted position version
        assertEquals(Map.of("fprorationschvid", 712L, "fempposinfovid", 0L, "fempposinfoentvid", 0L), rows(VERSIONS, 902).get(0));
        // a scheme version already set is kept
        assertEquals(711L, value("select fprorationschvid from t_hsas_prorationtask where fid = 904"));
    }

    @Test
    void saveTaskRefusesTakenNumberOtherPersonAndInactiveFile() {
        // Giving 903 the number PT002, which is already taken, adds the number refusal to 903's
        // existing person and file refusals.
        exec("update t_hsas_prorationtask set fnumber = 'PT002' where fid = 903");
        OperationResult result = run("hsas_prorationtask", "save", new Object[] {901L, 903L});
        assertEquals(List.of(901L), result.getSuccessPkIds());
        assertEquals(List.of("\"编码\"已存在，请修改", "发薪档案与计薪人员不匹配", "发薪档案不是生效状态,请修改确定后重新引入。"),
            messages(result));
    }

    @Test
    void saveTaskNeedsOrgAdminOrgAndGroupPermissionsUnlessImported() {
        // As user 7, 903 and 904 are each refused for lack of permission over their salary files,
        // while 901 passes.
        RequestContext.get().setCurrUserId(7L);
        OperationResult result = run("hsas_prorationtask", "save", new Object[] {901L, 903L, 904L});
        assertEquals(List.of(901L), result.getSuccessPkIds());
        assertEquals(List.of(NO_PERM, NO_PERM), messages(result));
        // admin org 201 is granted through its parent 200; the group was missing
        exec("insert into t_perm_userempgroup (fid, fuserid, fempgroupid) values (3022, 7, 301)");
        assertEquals(List.of(904L), run("hsas_prorationtask", "save", new Object[] {904L}).getSuccessPkIds());
        assertEquals(List.of(903L), run("hsas_prorationtask", "save", new Object[] {903L}, "save=true").getSuccessPkIds());
    }

    @Test
    void deleteTaskLinkedToCalTaskIsRefused() {
        // 901 is deleted; 902 is refused because a calc task links to it, so 902, 903 and 904
        // remain.
        OperationResult result = run("hsas_prorationtask", "delete", new Object[] {901L, 902L});
        assertEquals(List.of(901L), result.getSuccessPkIds());
        assertEquals(List.of("存在关联的核算任务无法删除"), messages(result));
        assertEquals(List.of(902L, 903L, 904L), rows("select fid from t_hsas_prorationtask order by fid").stream()
            .map(r -> r.get("fid")).toList());
    }
}
