/*
 * Runs the operations of several payroll report and view settings. It covers display scheme save,
 * enabling and disabling show settings, storing, replacing and clearing the data key, the column
 * rules of calc scheme views on save and submit, and the field-mapping check on payroll act
 * groups.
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

class MiscReportOpTest extends OpTestSupport {

    private static final String KEY_SET = "hsas_secretkeyset";

    @BeforeEach
    void setUp() {
        seed("seed/misc.sql");
    }

    @Test
    void saveDisplayScheme() {
        // Both display schemes save.
        assertEquals(List.of(1701L, 1702L),
            run("hsas_salaryrptdisplayscheme", "save", new Object[] {1701L, 1702L}).getSuccessPkIds());
    }

    @Test
    void enableAndDisableShowSettings() {
        run("hsas_salaryrptshowset", "enable", new Object[] {1801L});
        run("hsas_salaryrptshowset", "disable", new Object[] {1802L});
        assertEquals("1", value("select fenable from t_hsas_salaryrptshowset where fid = 1801"));
        assertEquals("0", value("select fenable from t_hsas_salaryrptshowset where fid = 1802"));
    }

    @Test
    void storeReplaceAndClearDataKey() {
        // Confirming as user 7 stores one key row created by 7; the stored value is compared
        // exactly as given.
        RequestContext.get().setCurrUserId(7L);
        run(KEY_SET, "donothing_saveconfirm_yes", new Object[] {1301L});
        assertEquals(List.of(Map.of("fsecretkey", "EZHPFpEwIkEegKjS7BQkcEo+qngapzHOURcSiICGc2k=", "fcreatorid", 7L)),
            rows("select fsecretkey, fcreatorid from t_hsas_secretkey"));
        RequestContext.get().setCurrUserId(1L);
        // After the secret text changes, confirming as user 1 replaces the row instead of adding
        // one and sets the modifier to 1; clearing then removes it.
        exec("update t_hsas_secretkeyset set ftextfield_secret = 'n3w' where fid = 1301");
        run(KEY_SET, "donothing_saveconfirm_yes", new Object[] {1301L});
        assertEquals(1L, value("select count(*) from t_hsas_secretkey"));
        assertEquals(1L, value("select fmodifierid from t_hsas_secretkey"));
        run(KEY_SET, "donothing_clear", new Object[] {1301L});
        assertEquals(0L, value("select count(*) from t_hsas_secretkey"));
    }

    @Test
    void saveAndSubmitViewColumnRules() {
        // Only 1401 saves; of the other two, one is refused for a length outside 10 to 500 and one
        // for sorting on more than five fields.
        OperationResult save = run("hsas_calschemeview", "save", new Object[] {1403L, 1402L, 1401L});
        assertEquals(List.of(1401L), save.getSuccessPkIds());
        assertEquals(List.of("长度范围[10,500]", "支持5个及以内的字段排序"), messages(save));
        OperationResult submit = run("hsas_calschemeview", "submit", new Object[] {1404L, 1403L, 1401L});
        // Submit reports a repeated sort priority and the length rule, and moves 1401 to status B.
        assertEquals(List.of("排序优先级有重复", "长度范围[10,500]"), messages(submit));
        assertEquals("B", value("select fstatus from t_hsas_calschemeview where fid = 1401"));
    }

    @Test
    void saveActGroupNeedsFieldMapOnlyWhereActRequiresIt() {
        // 1602's act collects data and needs a field-mapping scheme, so it is refused; 1601 and
        // 1603 save without one.
        OperationResult result = run("hsas_payrollactgrp", "save", new Object[] {1601L, 1602L, 1603L});
        assertEquals(List.of(1601L, 1603L), result.getSuccessPkIds());
        assertEquals(List.of("数据采集需要字段映射方案，请选择字段映射方案！"), messages(result));
    }
}
