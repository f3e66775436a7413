/*
 * Replacement of the SWC base library's proration helper. A result row (hsas_caltable) that was prorated has child
 * rows whose calmainid is its id; a summary or unprorated row has calmainid 0.
 */
package kd.swc.hsbp.business.proration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

public class HandleProrationHelper {

    private static final String CALTABLE = "hsas_caltable";

    /** The summary row of each given row: its calmainid when it is a child, else itself. */
    public static List<Long> getSummaryCaltableIdList(List<Long> caltableIds) {
        Set<Long> summaryIds = new LinkedHashSet<>();
        if (caltableIds == null || caltableIds.isEmpty()) {
            return new ArrayList<>(summaryIds);
        }
        DynamicObject[] rows = new SWCDataServiceHelper(CALTABLE).query("id,calmainid", new QFilter[] {new QFilter("id", "in", caltableIds)});
        for (DynamicObject row : rows) {
            long mainId = row.getLong("calmainid");
            summaryIds.add(mainId == 0L ? row.getLong("id") : mainId);
        }
        return new ArrayList<>(summaryIds);
    }

    /** The given rows, their summary rows and all child rows of those summaries. */
    public static List<Long> getCaltableRelationData(List<Long> caltableIds) {
        Set<Long> ids = new LinkedHashSet<>(caltableIds == null ? new ArrayList<>() : caltableIds);
        List<Long> summaryIds = getSummaryCaltableIdList(caltableIds);
        ids.addAll(summaryIds);
        if (!summaryIds.isEmpty()) {
            DynamicObject[] children = new SWCDataServiceHelper(CALTABLE).query("id", new QFilter[] {new QFilter("calmainid", "in", summaryIds)});
            for (DynamicObject child : children) {
                ids.add(child.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The child rows of each given summary row, by summary id (summaries without children are absent). */
    public static Map<Long, List<DynamicObject>> getCaltableProrationData(List<Long> summaryIds) {
        Map<Long, List<DynamicObject>> childMap = new HashMap<>();
        if (summaryIds == null || summaryIds.isEmpty()) {
            return childMap;
        }
        for (DynamicObject child : new SWCDataServiceHelper(CALTABLE).query("id,calmainid,calstate,paystate",
            new QFilter[] {new QFilter("calmainid", "in", summaryIds)})) {
            childMap.computeIfAbsent(child.getLong("calmainid"), k -> new ArrayList<>()).add(child);
        }
        return childMap;
    }

    /** Sets the given columns (column name to value) on the child rows of these summaries of one org and period. */
    public static int updateCaltableProrationByMain(LinkedHashMap<String, Object> columnValues, Set<Long> summaryIds, long orgId,
        Date belongPeriod) {
        if (columnValues == null || columnValues.isEmpty() || summaryIds == null || summaryIds.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>(columnValues.values());
        params.addAll(summaryIds);
        params.add(orgId);
        StringBuilder sql = new StringBuilder("UPDATE ").append(EntityMetadataCache.getDataEntityType(CALTABLE).getTable())
            .append(" SET ").append(String.join(" = ?, ", columnValues.keySet())).append(" = ? WHERE fcalmainid IN (")
            .append(String.join(", ", Collections.nCopies(summaryIds.size(), "?"))).append(") AND forgid = ?");
        if (belongPeriod != null) {
            sql.append(" AND fbelongperiod = ?");
            params.add(new java.sql.Timestamp(belongPeriod.getTime()));
        }
        return SWCDbUtil.update(SWCConstants.SWC_ROUETE, sql.toString(), params.toArray());
    }

    /** Deletes the child rows of these summaries in the task. */
    public static void deleteProration(List<Long> summaryIds, Long calTaskId) {
        if (summaryIds == null || summaryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("calmainid", "in", summaryIds);
        filter.and("caltask", "=", calTaskId);
        new SWCDataServiceHelper(CALTABLE).deleteByFilter(new QFilter[] {filter});
    }
}
