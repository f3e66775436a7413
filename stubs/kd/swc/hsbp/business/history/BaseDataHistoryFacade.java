/*
 * Replacement of the SWC base library's base-data history facade: keeps the versions of a base-data entity's rows in
 * its history entity (<entity>his, or the entity itself when it holds its own versions) on the stand-in's data. A
 * version has bo (the row it is a version of), bsed and bsled (effective from and to, by day) and datastatus:
 * 0 saved but not confirmed, 1 current, 2 ended (bsled before today).
 */
package kd.swc.hsbp.business.history;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BaseDataHistoryFacade {

    private static final Date MAX_DATE = toDate(LocalDate.of(2199, 12, 31));

    private final MainEntityType hisType;
    private final boolean ts;

    public BaseDataHistoryFacade(String entityName) {
        MainEntityType type = EntityMetadataCache.tryGet(entityName + "his");
        this.hisType = type != null ? type : EntityMetadataCache.getDataEntityType(entityName);
        this.ts = type == null;
    }

    /** Saves each row's current data as its new unconfirmed version, in place of its earlier unconfirmed one. */
    public List<DynamicObject> batchSaveBoDataHis(List<DynamicObject> boDys) {
        List<DynamicObject> hisDys = new ArrayList<>(boDys.size());
        for (DynamicObject boDy : boDys) {
            DynamicObject hisDy = copyCurrDyToHisDy(boDy);
            for (DynamicObject old : versions(hisDy)) {
                if ("0".equals(old.getString("datastatus"))) {
                    EntityStore.delete(hisType.getName(), new Object[] {old.getPkValue()});
                }
            }
            hisDy.set("bsed", dateOr(hisDy.getDate("bsed"), today()));
            hisDy.set("bsled", dateOr(hisDy.getDate("bsled"), MAX_DATE));
            hisDy.set("datastatus", "0");
            hisDys.add(hisDy);
        }
        EntityStore.save(hisDys.toArray(new DynamicObject[0]));
        return hisDys;
    }

    /**
     * Audit: each row's current data becomes its confirmed version from today (placed as batchSaveAndConfirmDataHis
     * "insert" does), and a row with a vid field names that version in vid, bsed and bsled.
     */
    public List<DynamicObject> batchAuditBoDataHis(List<DynamicObject> boDys) {
        List<DynamicObject> hisDys = new ArrayList<>(boDys.size());
        for (DynamicObject boDy : boDys) {
            DynamicObject hisDy = copyCurrDyToHisDy(boDy);
            hisDy.set("bsed", today());
            hisDys.add(hisDy);
        }
        batchSaveAndConfirmDataHis(hisDys, "insert");
        for (int i = 0; i < boDys.size(); i++) {
            DynamicObject boDy = boDys.get(i);
            if (boDy.getDataEntityType().getField("vid") != null) {
                boDy.set("vid", hisDys.get(i).getPkValue());
                boDy.set("bsed", hisDys.get(i).getDate("bsed"));
                boDy.set("bsled", hisDys.get(i).getDate("bsled"));
            }
        }
        EntityStore.save(boDys.toArray(new DynamicObject[0]));
        return hisDys;
    }

    /** A new version (not saved) with the row's values in the fields the two entities share, bo = the row. */
    public DynamicObject copyCurrDyToHisDy(DynamicObject currDy) {
        DynamicObject hisDy = new DynamicObject(hisType);
        EntityType currType = currDy.getDataEntityType();
        for (EntityType.Field field : hisType.getFields().values()) {
            if (currType.getField(field.name) != null && !"bo".equals(field.name) && !"datastatus".equals(field.name)) {
                hisDy.set(field.name, currDy.get(field.name));
            }
        }
        hisDy.set("bo", currDy.getPkValue());
        return hisDy;
    }

    /**
     * A new version (not saved) copied from an edit entity's row (<entity>_m): the fields and entry rows the two share,
     * bo included; a version of a new business object is its own bo.
     */
    public DynamicObject copyMDyToHisDy(DynamicObject mDy) {
        DynamicObject hisDy = copyCurrDyToHisDy(mDy);
        hisDy.set("bo", mDy.getLong("bo"));
        if (hisDy.getLong("bo") == 0L) {
            hisDy.set("id", StandInDatabase.nextIds(1)[0]);
            hisDy.set("bo", hisDy.getLong("id"));
        }
        for (EntityType entry : hisType.getEntries().values()) {
            if (mDy.getDataEntityType().getEntry(entry.getName()) == null) {
                continue;
            }
            for (DynamicObject mRow : mDy.getDynamicObjectCollection(entry.getName())) {
                DynamicObject hisRow = hisDy.getDynamicObjectCollection(entry.getName()).addNew();
                for (EntityType.Field field : entry.getFields().values()) {
                    if (mRow.getDataEntityType().getField(field.name) != null) {
                        hisRow.set(field.name, mRow.get(field.name));
                    }
                }
            }
        }
        return hisDy;
    }

    /**
     * Saves the versions as confirmed. "delete": the row's other versions are deleted; where the entity holds its own
     * versions (time slices), only the one starting next after the version. "insert": the version takes its
     * place in the row's time line: the version it starts in ends the day before, one starting the same day and
     * unconfirmed ones are deleted, and it ends the day before the next version starts.
     */
    public List<DynamicObject> batchSaveAndConfirmDataHis(List<DynamicObject> hisDys, String opType) {
        for (DynamicObject hisDy : hisDys) {
            Date bsed = dateOr(hisDy.getDate("bsed"), today());
            Date bsled = dateOr(hisDy.getDate("bsled"), MAX_DATE);
            boolean deleteNext = "delete".equals(opType) && ts;
            for (DynamicObject old : versions(hisDy)) {
                Date oldBsed = old.getDate("bsed");
                boolean next = deleteNext && oldBsed.after(bsed);
                deleteNext &= !next;
                if ("delete".equals(opType) && !ts || next || "0".equals(old.getString("datastatus")) || !oldBsed.before(bsed) && !oldBsed.after(bsed)) {
                    EntityStore.delete(hisType.getName(), new Object[] {old.getPkValue()});
                } else if (oldBsed.after(bsed)) {
                    Date dayBefore = addDays(oldBsed, -1);
                    bsled = dayBefore.before(bsled) ? dayBefore : bsled;
                } else if (!old.getDate("bsled").before(bsed)) {
                    old.set("bsled", addDays(bsed, -1));
                    old.set("datastatus", confirmedStatus(old.getDate("bsled")));
                    EntityStore.save(new DynamicObject[] {old});
                }
            }
            hisDy.set("bsed", bsed);
            hisDy.set("bsled", bsled);
            hisDy.set("datastatus", confirmedStatus(bsled));
        }
        EntityStore.save(hisDys.toArray(new DynamicObject[0]));
        return hisDys;
    }

    private DynamicObject[] versions(DynamicObject hisDy) {
        Object bo = hisDy.get("bo");
        long boId = bo instanceof DynamicObject ? ((DynamicObject) bo).getLong("id") : hisDy.getLong("bo");
        QFilter qFilter = new QFilter("bo", "=", boId);
        qFilter.and(new QFilter("id", "!=", hisDy.getLong("id")));
        return EntityStore.load(hisType.getName(), new QFilter[] {qFilter}, "bsed", 0);
    }

    private static String confirmedStatus(Date bsled) {
        return bsled.before(today()) ? "2" : "1";
    }

    private static Date dateOr(Date date, Date orElse) {
        return date == null ? orElse : date;
    }

    private static Date addDays(Date date, int days) {
        return toDate(new java.sql.Date(date.getTime()).toLocalDate().plusDays(days));
    }

    private static Date today() {
        return toDate(LocalDate.now());
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
