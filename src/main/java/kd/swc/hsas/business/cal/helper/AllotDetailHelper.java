/*
 * Static data access for allocation details, all against one entity. It extracts their IDs, loads
 * them by ID or by calculation record, and deletes them by filter.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 费用分配明细辅助方法
 */
public class AllotDetailHelper {

    private static final String ALLOT_DETAIL = "hsas_allotdetail";

    /**
     * 已生成分配单
     */
    private static final String HAS_BUILD = "B";

    private AllotDetailHelper() {
    }

    /**
     * 获取分配明细ID集合
     *
     * @param allotDetails 分配明细
     * @return List<Long>
     */
    public static List<Long> getPkIds(DynamicObject[] allotDetails) {
        // A null array gives an empty list rather than null, so callers can iterate the result
        // directly. Otherwise the IDs keep the order of the array.
        if (allotDetails == null) {
            return new ArrayList<>(0);
        }
        List<Long> pkIds = new ArrayList<>(allotDetails.length);
        for (DynamicObject allotDetail : allotDetails) {
            pkIds.add(allotDetail.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 按ID查询分配明细
     *
     * @param selectProperties 查询字段
     * @param pkIds 分配明细ID集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryAllotDetailArr(String selectProperties, List<Long> pkIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ALLOT_DETAIL);
        // The caller chooses the returned fields, and an ID with no matching row is simply absent
        // from the result.
        return helper.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 查询薪资核算记录下已生成分配单的分配明细，每条明细一行
     *
     * @param selectProperties 查询字段
     * @param calTableIds 薪资核算记录ID集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryAllotDetailArrByCaltableIds(String selectProperties, List<Long> calTableIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ALLOT_DETAIL);
        QFilter qFilter = new QFilter("caltableid", "in", calTableIds);
        // Only details already on an allocation bill (status B) are returned, so details still
        // waiting for a bill are excluded.
        qFilter.and(new QFilter("allotbillstatus", "=", HAS_BUILD));
        return helper.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 按条件删除分配明细
     *
     * @param filters 删除条件
     */
    public static void deleteAllotDetail(QFilter[] filters) {
        // Deletion goes through the platform delete service with the caller's filters as given,
        // and this helper adds no restriction of its own.
        DeleteServiceHelper.delete(ALLOT_DETAIL, filters);
    }
}
