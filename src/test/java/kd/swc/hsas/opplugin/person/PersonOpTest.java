/*
 * Runs operations on the payroll person entity and its related pages through the shared test
 * support, then checks the success ids, the messages and the table rows they leave. setUp runs
 * seed/person.sql before each test, and the ids used below refer to those seeded rows. Operations
 * receive either primary keys or new DynamicObjects built by newPerson, plus optional name=value
 * strings as the extra arguments of run.
 */
package kd.swc.hsas.opplugin.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hsas.opplugin.OpTestSupport;

class PersonOpTest extends OpTestSupport {

    @BeforeEach
    void setUp() {
        seed("seed/person.sql");
    }

    /**
     * Builds an unsaved person that sets only five fields. The birthday must be yyyy-MM-dd because
     * Timestamp.valueOf needs the full date-time text; "2000-02-02" becomes 2000-02-02 00:00:00,
     * and any other shape throws IllegalArgumentException.
     */
    static DynamicObject newPerson(String empNumber, String birthday, String idCard, String phone) {
        DynamicObject person = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_person"));
        person.set("empnumber", empNumber);
        person.set("birthday", Timestamp.valueOf(birthday + " 00:00:00"));
        person.set("credentialstype", 401L);
        person.set("credentialsnumber", idCard);
        person.set("phone", phone);
        return person;
    }

    @Test
    void auditSetsRelatedPagesButNotCards() {
        // Audits two persons in one run, and both succeed. The checks that follow expect C on the
        // person and on several related tables of 1002. Bank card 5001 stays at A, so the audit
        // does not reach cards.
        OperationResult result = run("hsas_person", "audit", new Object[] {1001L, 1002L});
        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals("C", value("select fstatus from t_hsas_person where fid = 1002"));
        assertEquals("C", value("select fstatus from t_hsas_personalinfo where fid = 1202"));
        assertEquals("C", value("select fstatus from t_hsas_empposinfo where fid = 3003"));
        assertEquals("C", value("select fstatus from t_hsas_empposinfoent where fid = 3103"));
        assertEquals("C", value("select fstatus from t_hsas_perpractqual where fid = 6201"));
        assertEquals("A", value("select fstatus from t_hsas_perbankcard where fid = 5001"));
    }

    @Test
    void deleteRemovesRelatedRowsAndRefusesFiledPerson() {
        // Only 1002 is deleted, and 1004 is refused. The checks use contains, so the two refusals
        // (an effective salary file exists; calculation records exist) may come in any order, and
        // other messages may appear beside them.
        OperationResult result = run("hsas_person", "delete", new Object[] {1002L, 1004L});
        assertEquals(List.of(1002L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("该人员已在薪酬的档案生效, 需要去档案中先删除档案"));
        assertTrue(messages(result).contains("该计薪人员已有核算记录，其计薪数据不能删除。"));
        // Zero counts show that deleting person 1002 also removed its rows in the related tables
        // keyed by fpersonid.
        assertEquals(0L, value("select count(*) from t_hsas_personalinfo where fpersonid = 1002"));
        assertEquals(0L, value("select count(*) from t_hsas_empposinfoent where fpersonid = 1002"));
        assertEquals(0L, value("select count(*) from t_hsas_empposinfo where fpersonid = 1002"));
    }

    @Test
    void deleteRefusedByReferenceNotInIgnoreList() {
        // Adds a title row that points at person 1003, so the delete meets a reference and is
        // refused with a single message naming the title page.
        exec("insert into t_hsas_perprotitle (fid, fpersonid, fstatus) values (6003, 1003, 'A')");
        OperationResult result = run("hsas_person", "delete", new Object[] {1003L});
        assertEquals(List.of("数据已被“职称信息”引用，不能删除。"), messages(result));
        // The person row is still there after the refused delete.
        assertEquals(1L, value("select count(*) from t_hsas_person where fid = 1003"));
    }

    @Test
    void saveNewPerson() {
        // Saves a new person and expects exactly one success id, which the save assigns.
        OperationResult result = run("hsas_person", "save",
            new DynamicObject[] {newPerson("E005", "2000-02-02", "110105200002021235", "13700000005")});
        assertEquals(1, result.getSuccessPkIds().size());
        // Reads the stored row back by the id the save returned, which shows the employee number
        // was written.
        assertEquals("E005", value("select fempnumber from t_hsas_person where fid = ?", result.getSuccessPkIds().get(0)));
    }

    @Test
    void saveChecksAgeIdCardNumberAndPlatformConflicts() {
        // Three new persons, each breaking at least one rule, so no row succeeds. Only the first
        // has a 2015 birthday, which makes it the one under 16. The E001 number clashes with an
        // existing person, and the list expects the four refusals in exactly this order.
        OperationResult result = run("hsas_person", "save", new DynamicObject[] {
            newPerson("E006", "2015-01-01", "110105199001011234", ""),
            newPerson("E001", "2000-01-01", "", ""),
            newPerson("E007", "2000-01-01", "", "13900000009")});
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(List.of("居民身份证号码格式不正确", "计薪人员的年龄必须大于16岁",
            "系统云-基础服务-人员存在与该计薪人员手机号码, 邮箱或者身份证件相同, 但工号不同的人员, 新增失败, 请修改!", "人员编号已存在，请修改"),
            messages(result));
    }

    @Test
    void newPartTimeFileNeedsAuditedPersonWithPartTimeJob() {
        // Only 1001 is allowed. The two refused persons produce four messages between them, so one
        // row can fail several checks in a single run: not audited, not usable and no part-time
        // job.
        OperationResult result = run("hsas_person", "donothing_newparttimefile", new Object[] {1001L, 1002L, 1003L});
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(List.of("只有已审核的数据才允许创建发薪档案。", "该计薪人员没有兼职，不能创建兼职档案。", "只有可用的数据才允许创建发薪档案。",
            "该计薪人员没有兼职，不能创建兼职档案。"), messages(result));
    }

    @Test
    void newFileOfDisabledPersonOnlyWarns() {
        // Without ignorewarn the disabled person 1003 gets no file. With ignorewarn=true the same
        // run succeeds, so this check only warns.
        assertEquals(List.of(), run("hsas_person", "donothing_newfile", new Object[] {1003L}).getSuccessPkIds());
        assertEquals(List.of(1003L), run("hsas_person", "donothing_newfile", new Object[] {1003L}, "ignorewarn=true").getSuccessPkIds());
    }

    @Test
    void savePersonalInfoChecksDatesPhoneAndEmail() {
        // Row 1201, saved unchanged, passes every check.
        assertEquals(List.of(1201L), run("hsas_personalinfo", "save", new Object[] {1201L}).getSuccessPkIds());
        // Breaks three rules on 1202: a five-digit phone, an email with nothing after @, and a
        // work start date of 1980. The expected messages show that 1980 falls before the birth
        // date, while the 2011 join date raises nothing.
        exec("update t_hsas_personalinfo set fjoincompanydate = '2011-01-01', fbeginservicedate = '1980-01-01', fphone = '12345',"
            + " fperemail = 'x@' where fid = 1202");
        OperationResult result = run("hsas_personalinfo", "save", new Object[] {1202L});
        assertEquals(List.of("手机号码格式填写有误", "邮箱格式填写有误", "参加工作日期不能早于出生日期"), messages(result));
    }

    @Test
    void saveSubmitAndDeleteTitles() {
        // The title save leaves status C directly, and the occupation qualification submit does
        // the same.
        run("hsas_perprotitle", "save", new Object[] {6001L});
        assertEquals("C", value("select fstatus from t_hsas_perprotitle where fid = 6001"));
        run("hsas_perocpqual", "submit", new Object[] {6101L});
        assertEquals("C", value("select fstatus from t_hsas_perocpqual where fid = 6101"));
        // Deletes three titles. Only 6001 goes, and 6002 and 6004 each give the calculation-record
        // refusal once.
        OperationResult result = run("hsas_perprotitle", "delete", new Object[] {6001L, 6002L, 6004L});
        assertEquals(List.of(6001L), result.getSuccessPkIds());
        assertEquals(List.of("该计薪人员已有核算记录，其计薪数据不能删除。", "该计薪人员已有核算记录，其计薪数据不能删除。"), messages(result));
        // The refused titles 6002 and 6004 remain in fid order.
        assertEquals(List.of(6002L, 6004L), rows("select fid from t_hsas_perprotitle order by fid").stream().map(r -> r.get("fid")).toList());
    }
}
