/*
 * Tests position records and their rows: the history versions written on save, syncing the person
 * and the salary file to a record, the date, department and primary-position checks, the delete
 * rules, and the labor relation, job scheme and level checks on rows. PERSON_1001 reads person
 * 1001's linked record id and row id as one comma-joined string. column keeps the first value of
 * each row and is used only with single-column queries.
 */
package kd.swc.hsas.opplugin.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class EmpPosInfoOpTest extends OpTestSupport {

    private static final String PERSON_1001 = "select concat_ws(',', fempposinfoid, fempposinfoentid) from t_hsas_person where fid = 1001";

    @BeforeEach
    void setUp() {
        seed("seed/person.sql");
    }

    private static List<Object> column(String sql) {
        return rows(sql).stream().map(r -> r.values().iterator().next()).toList();
    }

    @Test
    void saveKeepsHistoryByPersonStatus() {
        // 3001 is set back to A, so the save below has to move it to C.
        exec("update t_hsas_empposinfo set fstatus = 'A' where fid = 3001");
        assertEquals(List.of(3001L, 3003L), run("hsas_empposinfo", "empposinfosave", new Object[] {3001L, 3003L}).getSuccessPkIds());
        // person 1002 is not audited: an unconfirmed version; person 1001 is: one confirmed version replaces the old one
        assertEquals(List.of("3001,1", "3003,0", "3005,1"), column("select concat_ws(',', fboid, fdatastatus) from t_hsas_empposinfohis order by fboid"));
        assertEquals(List.of("C", "A"), column("select fstatus from t_hsas_empposinfo where fid in (3001, 3003) order by fid"));
    }

    @Test
    void saveAfterAuditSyncsPersonAndSalaryFile() {
        // Person 1001 and file 7002 first point at 3004, so the assertions show that saving 3002
        // moves them to 3001 and its row 3101.
        exec("update t_hsas_person set fempposinfoid = 3004, fempposinfoentid = 3104 where fid = 1001");
        exec("update t_hsas_salaryfile set fempposinfoid = 3004 where fid = 7002");
        assertEquals(List.of(3002L), run("hsas_empposinfo", "saveafteraudit", new Object[] {3002L}).getSuccessPkIds());
        assertEquals("3001,3101", value(PERSON_1001));
        assertEquals(3001L, value("select fempposinfoid from t_hsas_salaryfile where fid = 7002"));
        // no position and no entry row: no job either
        exec("update t_hsas_empposinfo set fpositionid = 0 where fid = 3002");
        exec("delete from t_hsas_empposinfoent where fid = 3102");
        assertEquals(List.of("岗位或职位至少需要填写一项"), messages(run("hsas_empposinfo", "saveafteraudit", new Object[] {3002L})));
    }

    @Test
    void saveChecksDatesDepartmentAndPrimaryPeriod() {
        // 3002 now starts before the person's birth date and gets position 21, which is outside
        // its department; 3004 gets an end date of 2016, which causes the primary-period refusal.
        exec("update t_hsas_empposinfo set fposstartdate = '1989-01-01', fpositionid = 21 where fid = 3002");
        exec("update t_hsas_empposinfo set fposenddate = '2016-01-01' where fid = 3004");
        OperationResult result = run("hsas_empposinfo", "empposinfosave", new Object[] {3002L, 3004L});
        assertEquals(List.of("任职开始日期不能早于出生日期", "岗位不属于该部门", "在同一时间段, 计薪人员只能有一个主任职"), messages(result));
        // a plain save does not check the primary period; op=validate checks and saves nothing
        assertTrue(run("hsas_empposinfo", "save", new Object[] {3004L}, "op=validate").isCancelled());
        assertEquals(0L, value("select count(*) from t_hsas_empposinfohis where fboid = 3004"));
        // an earlier primary with no end date does not block a primary between it and the latest
        exec("update t_hsas_empposinfo set fposenddate = null where fid = 3004");
        // 3005 becomes primary for 2012 to 2013, between the open-ended 3004 and the latest
        // primary, and it still saves.
        exec("update t_hsas_empposinfo set fisprimary = true, fposstartdate = '2012-01-01', fposenddate = '2013-01-01' where fid = 3005");
        assertEquals(List.of(3005L), run("hsas_empposinfo", "empposinfosave", new Object[] {3005L}).getSuccessPkIds());
    }

    @Test
    void deleteRepointsPersonToLatestPrimary() {
        // Deleting 3005 and 3001 points person 1001 at 3004 and its row 3104, and removes their
        // rows and all history rows.
        assertEquals(List.of(3005L, 3001L), run("hsas_empposinfo", "delete", new Object[] {3005L, 3001L}).getSuccessPkIds());
        assertEquals("3004,3104", value(PERSON_1001));
        assertEquals(List.of(0L, 0L, 0L), List.of(value("select count(*) from t_hsas_empposinfoent where fempposinfoid in (3001, 3005)"),
            value("select count(*) from t_hsas_empposinfohis"), value("select count(*) from t_hsas_empposinfoenthis")));
    }

    @Test
    void deleteRefusesReferencedAndOnlyPrimary() {
        // 3002 is refused because a salary file refers to it; 3003 is refused because it is its
        // person's only primary record.
        OperationResult result = run("hsas_empposinfo", "delete", new Object[] {3002L});
        assertEquals(List.of("该任职信息被档案引用, 该任职不允许删除"), messages(result));
        assertEquals(List.of("必须至少存在一条主任职"), messages(run("hsas_empposinfo", "delete", new Object[] {3003L})));
    }

    @Test
    void newRowBecomesThePersonsSyncedRow() {
        // The new row belongs to record 3001 as entryseq 2; once saved, person 1001 points at it
        // and its history row has data status 1.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_empposinfoent"));
        row.set("empposinfo", 3001L);
        row.set("person", 1001L);
        row.set("entryseq", 2);
        row.set("job", 41L);
        row.set("jobscm", 51L);
        row.set("org", 61L);
        row.set("joblevel", 42L);
        Object id = run("hsas_empposinfoent", "empposinfosave", new DynamicObject[] {row}).getSuccessPkIds().get(0);
        assertEquals("3001," + id, value(PERSON_1001));
        assertEquals("1", value("select fdatastatus from t_hsas_empposinfoenthis where fboid = ?", id));
    }

    @Test
    void rowSaveChecksLaborRelationJobSchemeAndLevel() {
        // 3102 gets labor relation type 73, which its labor relation status does not belong to;
        // 3104 gets job scheme 52, which differs from its job's scheme; 3101 gets level 43, which
        // is outside its job's scheme.
        exec("update t_hsas_empposinfoent set flaborreltypeid = 73 where fid = 3102");
        exec("update t_hsas_empposinfoent set fjobscmid = 52 where fid = 3104");
        exec("update t_hsas_empposinfoent set fjoblevelid = 43 where fid = 3101");
        // 3105 has the same job with a level of its scheme
        exec("update t_hsas_empposinfoent set fjoblevelid = 42 where fid = 3105");
        OperationResult result = run("hsas_empposinfoent", "save", new Object[] {3101L, 3102L, 3104L, 3105L});
        assertEquals(List.of("用工关系状态不属于该用工关系类型", "该职位体系与职位对应的职级方案不一致, 请修改", "职级不在该职位的职位体系方案内"),
            messages(result));
        // Only 3105 saves; the three refusals come in the order of the keys that were passed.
        assertEquals(List.of(3105L), result.getSuccessPkIds());
    }
}
