/*
 * Replacement of the SWC base library's proration helper. A result row (hsas_caltable) that was prorated has child
 * rows whose calmainid is its id; a summary or unprorated row has calmainid 0.
 */
package kd.swc.hsbp.business.proration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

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
}
