/*
 * Checks saving salary structures: the default end date for open-ended rows, the end-after-start
 * rule, repeated standard items, overlaps with stored rows and within one batch, and writing the
 * latest structure back onto the file and its history.
 */
package kd.swc.hsas.opplugin.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class SalaryStruOpTest extends OpTestSupport {

    private static final String STRU = "hsas_salarystru";

    @BeforeEach
    void setUp() {
        seed("seed/salaryfile.sql");
    }

    /**
     * A null end leaves enddate empty so the save fills it in. Start and end must be yyyy-MM-dd
     * for Timestamp.valueOf.
     */
    private static DynamicObject newStru(long fileId, String start, String end) {
        DynamicObject stru = new SWCDataServiceHelper(STRU).generateEmptyDynamicObject();
        stru.set("salaryfile", fileId);
        stru.set("startdate", Timestamp.valueOf(start + " 00:00:00"));
        stru.set("enddate", end == null ? null : Timestamp.valueOf(end + " 00:00:00"));
        return stru;
    }

    @Test
    void saveOpenEndedStructureEndsIn2199() {
        // Structure 902 has no end date, and the save stores 2199-12-31.
        assertEquals(List.of(902L), run(STRU, "save", new Object[] {902L}).getSuccessPkIds());
        assertEquals(Timestamp.valueOf("2199-12-31 00:00:00"), value("select fenddate from t_hsas_salarystru where fid = 902"));
    }

    @Test
    void endBeforeStartRefused() {
        OperationResult result = run(STRU, "save", new DynamicObject[] {newStru(1001L, "2024-07-01", "2024-06-01")});
        assertEquals(List.of("结束日期必须晚于等于开始日期。"), messages(result));
    }

    @Test
    void saveStructureRefusesRepeatedItemsAndOverlaps() {
        OperationResult result = run(STRU, "save", new Object[] {903L});
        assertEquals(List.of("同一档案下薪酬标准项目不允许重复。"), messages(result));
        // An open structure for file 1001 from 2024-05-01 is refused. The message shows the range
        // with the filled-in end, 2199-12-31.
        result = run(STRU, "save", new DynamicObject[] {newStru(1001L, "2024-05-01", null)});
        assertEquals(List.of("“2024-05-01 - 2199-12-31”内已存在薪资标准数据。"), messages(result));
    }

    @Test
    void overlapWithinOneBatchRefusesTheLaterRow() {
        // 9102 starts on the day 9101 ends, which counts as an overlap, so end dates are
        // inclusive. 9103 overlaps only the refused 9102 and is kept, as the success list shows.
        DynamicObject[] strus = {newStru(1004L, "2023-01-01", "2023-06-30"), newStru(1004L, "2023-06-30", "2023-12-31"),
            newStru(1004L, "2023-07-01", "2023-12-31")};
        for (int i = 0; i < strus.length; i++) {
            // Fixed ids make the expected success list predictable.
            strus[i].set("id", 9101L + i);
        }
        OperationResult result = run(STRU, "save", strus);
        assertEquals(List.of("日期不允许重叠。"), messages(result));
        assertEquals(List.of(9101L, 9103L), result.getSuccessPkIds());
    }

    @Test
    void writeBackSetsLatestStructureOnFileAndCurrentHistory() {
        // These variables turn on the write-back for file 1001 with status C.
        run(STRU, "save", new DynamicObject[] {newStru(1001L, "2024-07-01", null)},
            "writeback=true", "salaryfileid=1001", "status=C");
        // After the save, file 1001 and history row 701 point at structure 901, while history row
        // 702 keeps 0.
        assertEquals(901L, value("select fsalarystruid from t_hsas_salaryfile where fid = 1001"));
        assertEquals(901L, value("select fsalarystruid from t_hsas_salaryfilehis where fid = 701"));
        assertEquals(0L, value("select fsalarystruid from t_hsas_salaryfilehis where fid = 702"));
    }
}
