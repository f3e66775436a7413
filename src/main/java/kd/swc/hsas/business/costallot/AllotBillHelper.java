/*
 * Helpers for cost allocation bills: collecting bill ids, reverting a bill's finance feedback, and
 * managing two kinds of entries in the hsas application cache. One fixed key holds a detail id to
 * user id map of details locked while a bill is generated. Another key, suffixed with the user id,
 * holds that user's summary result. Lock handling is read, modify, write: getLockedCache reads the
 * map, callers change it, and putLockedCache writes it back under the same key.
 */
package kd.swc.hsas.business.costallot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 费用分配单辅助方法
 */
public class AllotBillHelper {

    /**
     * 财务状态：未提交财务
     */
    private static final String NOT_SUBMIT_FINANCE = "A";

    /**
     * 生成分配单时锁定的分配明细：明细ID -> 用户ID
     */
    public static final String LOCKED_CACHE_KEY = "allotbill_lockeddetail";

    /**
     * 生成分配单的汇总结果（单据编号 -> 金额）的缓存前缀，按用户区分
     */
    public static final String SUMMARY_CACHE_KEY = "allotbill_summary_";

    private AllotBillHelper() {
    }

    /**
     * 获取单据ID集合
     *
     * @param dataEntities 单据
     * @return List<Long>
     */
    public static List<Long> getPkIdList(DynamicObject[] dataEntities) {
        // A null array yields an empty list rather than null.
        if (dataEntities == null) {
            return new ArrayList<>(0);
        }
        List<Long> pkIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIdList.add(dataEntity.getLong("id"));
        }
        return pkIdList;
    }

    /**
     * 获取单据ID集合（字符串）
     *
     * @param dataEntities 单据
     * @return List<String>
     */
    public static List<String> getPkIds(DynamicObject[] dataEntities) {
        // Reuses getPkIdList, so a null array also yields an empty list here; each id becomes its
        // decimal string, for example 1001L becomes "1001".
        List<Long> pkIdList = getPkIdList(dataEntities);
        List<String> pkIds = new ArrayList<>(pkIdList.size());
        for (Long pkId : pkIdList) {
            pkIds.add(String.valueOf(pkId));
        }
        return pkIds;
    }

    /**
     * 撤销财务反馈：分配单恢复为未提交财务，清空明细的财务反馈信息
     *
     * @param allotBillId 分配单ID
     */
    public static void updateFinancingStatus(String allotBillId) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_allotbill");
        // allotBillId must be a decimal number string, or Long.valueOf throws
        // NumberFormatException.
        QFilter billFilter = new QFilter("id", "=", Long.valueOf(allotBillId));
        DynamicObject allotBill = billHelper.queryOne("financingstatus,finaccountstatus", new QFilter[]{billFilter});
        // An unknown bill id returns without touching any details.
        if (allotBill == null) {
            return;
        }
        // Both the financing status and the accounting status are reset to the same not-submitted
        // code.
        allotBill.set("financingstatus", NOT_SUBMIT_FINANCE);
        allotBill.set("finaccountstatus", NOT_SUBMIT_FINANCE);
        billHelper.update(new DynamicObject[]{allotBill});

        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("allot", "=", Long.valueOf(allotBillId));
        DynamicObject[] allotDetails = detailHelper.query("allotbillfeedback", new QFilter[]{qFilter});
        for (DynamicObject allotDetail : allotDetails) {
            // Feedback is set to an empty string on every detail of the bill, and all details are
            // then written in one update.
            allotDetail.set("allotbillfeedback", "");
        }
        detailHelper.update(allotDetails);
    }

    /**
     * 获取锁定的分配明细
     *
     * @return 明细ID -> 用户ID
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getLockedCache() {
        // When nothing is cached yet, a new empty map is returned, so callers can add locks to it
        // and pass it to putLockedCache.
        Map<String, String> lockedMap = getAppCache().get(LOCKED_CACHE_KEY, Map.class);
        return lockedMap == null ? new HashMap<>(16) : lockedMap;
    }

    /**
     * 锁定分配明细
     *
     * @param lockedMap 明细ID -> 用户ID
     */
    public static void putLockedCache(Map<String, String> lockedMap) {
        getAppCache().put(LOCKED_CACHE_KEY, lockedMap);
    }

    /**
     * 释放用户锁定的分配明细
     *
     * @param userId 用户ID
     */
    public static void clearLockedCache(String userId) {
        Map<String, String> lockedMap = getLockedCache();
        // Removing through values() drops every detail locked by this user, whatever its detail
        // id; writing the map back keeps the other users' locks.
        lockedMap.values().removeIf(lockUserId -> lockUserId.equals(userId));
        putLockedCache(lockedMap);
    }

    /**
     * 删除用户的生成分配单汇总结果
     *
     * @param userId 用户ID
     */
    public static void clearSummaryCache(String userId) {
        // Summary results are stored per user under SUMMARY_CACHE_KEY plus the user id, for
        // example allotbill_summary_42.
        getAppCache().remove(SUMMARY_CACHE_KEY + userId);
    }

    private static ISWCAppCache getAppCache() {
        // Every key used by this class lives in the application cache of the hsas app.
        return SWCAppCache.get("hsas");
    }
}
