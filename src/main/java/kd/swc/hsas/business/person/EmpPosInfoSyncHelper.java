/*
 * Keeps a person's pointer to the assignment used for sync, and to one of its entries, in line
 * with the person's assignments, and moves salary files to the new assignment when it changes.
 * Both public hooks call syncPersonEmpPosInfo: after a modify no new entry is passed (zeros), and
 * after an entry is added its assignment id and entry id are passed so the person can point at it.
 * The chosen assignment is the first primary one in descending start date order, or the latest by
 * start date when none is primary.
 */
package kd.swc.hsas.business.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员任职同步：人员档案记录用于同步的任职（开始日期最晚的主任职，无主任职时取开始日期最晚的任职）及其分录，
 * 主任职变化时，指向原任职的薪酬档案随之更新
 */
public class EmpPosInfoSyncHelper {

    private EmpPosInfoSyncHelper() {
    }

    /**
     * 人员信息（加入本企业日期、参加工作日期）
     */
    public static DynamicObject getPersonalInfoDyobj(Object personId) {
        // Only the join company date and the begin service date are loaded.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_personalinfo");
        QFilter qFilter = new QFilter("person.id", "=", personId);
        return serviceHelper.queryOne("joincompanydate, beginservicedate", new QFilter[] {qFilter});
    }

    /**
     * 修改任职后同步
     */
    public static void updateSecEmpPosInfoAndPersonWhenModifyEmpPosInfo(DynamicObject empPosInfoDyobj) {
        // Zeros mean there is no new entry, so the entry pointer is either kept or picked again
        // from the chosen assignment.
        syncPersonEmpPosInfo(empPosInfoDyobj.getLong("person.id"), 0L, 0L);
    }

    /**
     * 新增任职分录后同步：分录属于同步的任职时，人员指向该新分录
     */
    public static void updateSecEmpPosInfoAndPersonWhenAddNewEmpPosInfo(DynamicObject empPosInfoEntDyobj) {
        long personId = empPosInfoEntDyobj.getLong("person.id");
        // When the entry carries no person directly, the person is read through its assignment.
        if (personId == 0L) {
            personId = empPosInfoEntDyobj.getLong("empposinfo.person.id");
        }
        syncPersonEmpPosInfo(personId, empPosInfoEntDyobj.getLong("empposinfo.id"), empPosInfoEntDyobj.getLong("id"));
    }

    private static void syncPersonEmpPosInfo(long personId, long newEntEmpPosInfoId, long newEntId) {
        SWCDataServiceHelper personServiceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObject personDyobj =
            personServiceHelper.queryOne("empposinfo, empposinfoent", new QFilter[] {new QFilter("id", "=", personId)});
        // An unknown person leaves everything unchanged.
        if (null == personDyobj) {
            return;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        DynamicObject[] empPosInfoDyobjs = serviceHelper.query("id, isprimary, posstartdate",
            new QFilter[] {new QFilter("person.id", "=", personId)}, "posstartdate desc");
        // A person with no assignments keeps the current pointers, and no salary file is touched.
        if (empPosInfoDyobjs.length == 0) {
            return;
        }
        // Rows come latest start date first, so the default is the latest row, and the loop
        // switches to the first primary one. Example: A starts later and is not primary, B starts
        // earlier and is primary, so B is chosen.
        DynamicObject syncEmpPosInfo = empPosInfoDyobjs[0];
        for (DynamicObject empPosInfoDyobj : empPosInfoDyobjs) {
            if (empPosInfoDyobj.getBoolean("isprimary")) {
                syncEmpPosInfo = empPosInfoDyobj;
                break;
            }
        }
        long syncEmpPosInfoId = syncEmpPosInfo.getLong("id");
        long oldEmpPosInfoId = personDyobj.getLong("empposinfo.id");
        long syncEntId;
        // Entry choice: a new entry wins when it belongs to the chosen assignment; otherwise the
        // person's current entry is kept when the assignment is unchanged and an entry is set;
        // otherwise the first entry of the chosen assignment by entryseq is used, or 0 when it has
        // no entries.
        if (newEntId != 0L && newEntEmpPosInfoId == syncEmpPosInfoId) {
            syncEntId = newEntId;
        } else if (oldEmpPosInfoId == syncEmpPosInfoId && personDyobj.getLong("empposinfoent.id") != 0L) {
            syncEntId = personDyobj.getLong("empposinfoent.id");
        } else {
            DynamicObject[] entDyobjs = new SWCDataServiceHelper("hsas_empposinfoent").query("id",
                new QFilter[] {new QFilter("empposinfo.id", "=", syncEmpPosInfoId)}, "entryseq");
            syncEntId = entDyobjs.length == 0 ? 0L : entDyobjs[0].getLong("id");
        }
        personDyobj.set("empposinfo", syncEmpPosInfoId);
        personDyobj.set("empposinfoent", syncEntId);
        personServiceHelper.updateOne(personDyobj);

        // Salary files move only when the assignment changed: this person's files that point at
        // the old assignment are pointed at the new one.
        if (oldEmpPosInfoId != syncEmpPosInfoId) {
            SWCDataServiceHelper fileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter qFilter = new QFilter("person.id", "=", personId);
            qFilter.and(new QFilter("empposinfo.id", "=", oldEmpPosInfoId));
            DynamicObject[] salaryFiles = fileServiceHelper.query("empposinfo", new QFilter[] {qFilter});
            for (DynamicObject salaryFile : salaryFiles) {
                salaryFile.set("empposinfo", syncEmpPosInfoId);
            }
            fileServiceHelper.update(salaryFiles);
        }
    }
}
