/*
 * Checks the import that relates salary files to tax files. Rows that fail checks such as
 * declaration completeness, an existing relation, the wrong declaring unit or a different person
 * are refused with their messages, and the others get a relation row with status C. With
 * normalsave, the row that was refused by the declaring-unit check is kept, with its failure
 * message and reason stored on it.
 */
package kd.swc.hsas.opplugin.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class TaxFileImportOpTest extends OpTestSupport {

    private static final String IMPORT = "hsas_taxfileimport";
    /**
     * Leaves out relation 1301 so the list shows only the relations the import writes.
     */
    private static final String RELS = "select fsalaryfileid from t_hsas_salarytaxfilerel where fid <> 1301 order by fsalaryfileid";

    @BeforeEach
    void setUp() {
        seed("seed/salaryfile.sql");
    }

    @Test
    void importRelatesCheckedRowsAndRefusesTheOthers() {
        OperationResult result = run(IMPORT, "save", new Object[] {1201L, 1202L, 1203L, 1204L});
        assertEquals(List.of("薪资档案SF0003已确认增员申报齐套性，不能再关联个税档案。",
            "薪资档案SF0004已关联个税档案TF001，不能重复关联。", "个税档案TF003不属于申报单位APP01"), messages(result));
        // every checked row was pushed and related, so nothing is left to keep
        assertTrue(result.isCancelled());
        // Only salary file 1001 was related, to tax file 1101, with status C.
        assertEquals(List.of(1001L), rows(RELS).stream().map(r -> r.get("fsalaryfileid")).toList());
        assertEquals(1101L, value("select ftaxfileid from t_hsas_salarytaxfilerel where fsalaryfileid = 1001"));
        assertEquals("C", value("select fstatus from t_hsas_salarytaxfilerel where fsalaryfileid = 1001"));
    }

    @Test
    void normalSaveKeepsRowsTheTaxSystemRefused() {
        // With normalsave, refused row 1202 is kept as a success and records its message and
        // failure reason. Files 1001 and 1003 get relations.
        OperationResult result = run(IMPORT, "save", new Object[] {1201L, 1202L, 1203L}, "normalsave=true");
        assertEquals(List.of(1202L), result.getSuccessPkIds());
        assertEquals("个税档案TF003不属于申报单位APP01", value("select ffailmsg from t_hsas_taxfileimport where fid = 1202"));
        assertEquals(2, value("select ffailreason from t_hsas_taxfileimport where fid = 1202"));
        assertEquals(List.of(1001L, 1003L), rows(RELS).stream().map(r -> r.get("fsalaryfileid")).toList());
    }

    @Test
    void rowWithPersonOtherThanTaxFilesIsRefused() {
        // Giving the row another person than its tax file's triggers the person-mismatch refusal.
        exec("update t_hsas_taxfileimport set fpersonid = 402 where fid = 1201");
        assertEquals(List.of("个税档案TF001的人员与导入人员不一致"), messages(run(IMPORT, "save", new Object[] {1201L})));
        // With op=validate the run is cancelled, and no relation is written.
        assertTrue(run(IMPORT, "save", new Object[] {1201L}, "op=validate", "normalsave=true").isCancelled());
        assertEquals(0L, value("select count(*) from t_hsas_salarytaxfilerel where fid <> 1301"));
    }
}
