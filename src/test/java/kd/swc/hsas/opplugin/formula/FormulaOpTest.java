/*
 * Checks the formula-base operations and how they carry over to the linked formula rows: save,
 * submit, audit, enable, disable and delete on hsas_formulabase, and audit on hsas_formula. Most
 * tests run operations by id. The save helper instead loads a base, edits it in memory and saves
 * that object, so the save checks see the changed area type and country. A record held in edit by
 * another user makes operations on the record linked to it fail with LOCKED.
 */
package kd.swc.hsas.opplugin.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.opplugin.OpTestSupport;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class FormulaOpTest extends OpTestSupport {

    /**
     * Refusal expected when the linked record is being edited by another user.
     */
    private static final String LOCKED = "张三正在编辑该记录，请稍后再试或联系系统管理员。";
    /**
     * Refusal expected when the area type does not fit the country or the item.
     */
    private static final String AREA = "请正确填写国家地区内容。";

    @BeforeEach
    void setUp() {
        seed("seed/formula.sql");
    }

    /**
     * Renames the stored base and overrides its area type and country before saving, so validation
     * sees the edited values and not the seeded ones.
     */
    private static OperationResult save(long id, String areatype, long country) {
        DynamicObject base = new SWCDataServiceHelper("hsas_formulabase").queryOne("*", new QFilter[] {new QFilter("id", "=", id)});
        base.set("name", "改名");
        base.set("areatype", areatype);
        base.set("country", country);
        return OperationServiceHelper.executeOperate("save", "hsas_formulabase", new DynamicObject[] {base}, OperateOption.create());
    }

    @Test
    void saveRenamesFormulaAndCreatesMissingOne() {
        // 403 has no formula, so saving it creates one with status A, enable flag 1 and number
        // FB003, and fills in its locale; 401 still has exactly one formula.
        OperationResult result = run("hsas_formulabase", "save", new Object[] {401L, 403L});
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals("zh_CN", value("select flocaleid from t_hsas_formulabase where fid = 403"));
        assertEquals(List.of("A", "1", "FB003"), List.of(value("select fstatus from t_hsas_formula where fformulabaseid = 403"),
            value("select fenable from t_hsas_formula where fformulabaseid = 403"),
            value("select fnumber from t_hsas_formula where fformulabaseid = 403")));
        assertEquals(1L, value("select count(*) from t_hsas_formula where fformulabaseid = 401"));
    }

    @Test
    void saveChecksAreaTypeAgainstCountryAndItem() {
        // Area type 1 with country 1 is refused.
        assertEquals(List.of(AREA), messages(save(402, "1", 1)));
        // the item is bound to country 1
        assertEquals(List.of(AREA), messages(save(402, "2", 2)));
        // a stored base keeps its country and area type
        assertEquals(List.of(), messages(save(401, "2", 1)));
        // The new name reaches formula 451, but base 401 still has area type 1 and country 0.
        assertEquals("改名", value("select fname from t_hsas_formula where fid = 451"));
        assertEquals(List.of("1", 0L), List.of(value("select fareatype from t_hsas_formulabase where fid = 401"),
            value("select fcountryid from t_hsas_formulabase where fid = 401")));
    }

    @Test
    void submitNeedsFinishedFormula() {
        // Only 401 passes: 402's formula content is still a draft and 403 has no content; 451
        // moves to status B.
        OperationResult result = run("hsas_formulabase", "submit", new Object[] {401L, 402L, 403L});
        assertEquals(List.of(401L), result.getSuccessPkIds());
        assertEquals(List.of("公式“住房补贴公式”配置的公式内容状态为草稿", "公式“空公式”没有配置公式内容"), messages(result));
        assertEquals("B", value("select fstatus from t_hsas_formula where fid = 451"));
    }

    @Test
    void auditBaseAuditsFormulaWithHistory() {
        // Auditing the base sets formula 451 to C and writes a history row at its fvid, with boid
        // 451, status C and data status 1.
        run("hsas_formulabase", "audit", new Object[] {401L});
        assertEquals("C", value("select fstatus from t_hsas_formula where fid = 451"));
        Object vid = value("select fvid from t_hsas_formula where fid = 451");
        assertEquals(List.of(451L, "C", "1"), List.of(value("select fboid from t_hsas_formulahis where fid = ?", vid),
            value("select fstatus from t_hsas_formulahis where fid = ?", vid), value("select fdatastatus from t_hsas_formulahis where fid = ?", vid)));
    }

    @Test
    void lockedFormulaBlocksBaseOperations() {
        // 401 disables its formula 451; 402 is refused with LOCKED because its formula 452 is
        // being edited, so 452 stays enabled.
        OperationResult result = run("hsas_formulabase", "disable", new Object[] {401L, 402L});
        assertEquals(List.of(401L), result.getSuccessPkIds());
        assertEquals(List.of(LOCKED), messages(result));
        assertEquals("0", value("select fenable from t_hsas_formula where fid = 451"));
        assertEquals("1", value("select fenable from t_hsas_formula where fid = 452"));
        // Every formula is disabled first, so that the enable has a change to make.
        exec("update t_hsas_formula set fenable = '0'");
        run("hsas_formulabase", "enable", new Object[] {401L});
        assertEquals("1", value("select fenable from t_hsas_formula where fid = 451"));
    }

    @Test
    void deleteBaseDeletesFormulaAndItsCacheEntry() {
        // Deleting 401 and 403 removes their formulas and leaves only 452; the cached map keeps
        // key 402 with SI002 and loses key 401.
        OperationResult result = run("hsas_formulabase", "delete", new Object[] {401L, 403L});
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals(List.of(452L), rows("select fid from t_hsas_formula").stream().map(r -> r.get("fid")).toList());
        String cache = (String) value("select fvalue from t_standin_appcache where fkey = 'formulaCacheMap'");
        assertTrue(cache.contains("\"402\":{") && cache.contains("\"SI002\"") && !cache.contains("\"401\""), cache);
    }

    @Test
    void auditFormulaAuditsUnlockedBase() {
        // Auditing formula 451 also audits base 401 and records its history version; 452 is
        // refused, so base 402 stays at A.
        OperationResult result = run("hsas_formula", "audit", new Object[] {451L, 452L});
        assertEquals(List.of(451L), result.getSuccessPkIds());
        assertEquals(List.of(LOCKED), messages(result));
        assertEquals("C", value("select fstatus from t_hsas_formulabase where fid = 401"));
        assertEquals("A", value("select fstatus from t_hsas_formulabase where fid = 402"));
        assertEquals(401L, value("select fboid from t_hsas_formulabasehis where fid = (select fvid from t_hsas_formulabase where fid = 401)"));
    }
}
