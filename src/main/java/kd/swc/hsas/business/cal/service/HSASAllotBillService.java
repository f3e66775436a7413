/*
 * Generates cost allocation bills from the selected allocation details. The caller's user ID locks
 * the detail IDs in a shared cache so that another user cannot build bills from them at the same
 * time, and details already on a bill abort the run with a message. The remaining details are
 * grouped by organisation and allocation template. Each group becomes one bill with the summed
 * amount, and the details are updated to point at their bill. A summary of bill number to amount
 * is cached per user for display, and this user's lock entries are cleared at the end.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Description: 费用分配单服务：引用分配明细按组织、分配模板汇总生成分配单，并回写明细
 */
public class HSASAllotBillService {

    /**
     * 已生成分配单
     */
    private static final String HAS_BUILD = "B";

    /**
     * 暂存 / 未提交财务
     */
    private static final String STATUS_A = "A";

    /**
     * 生成分配单
     *
     * @param allotDetailIds 分配明细ID
     * @param userId 当前用户ID
     * @return 错误信息，成功时为空
     */
    public String buildAllotBill(Object[] allotDetailIds, String userId) {
        // Errors are returned as a localised message instead of being thrown, and a null return
        // means success.
        if (allotDetailIds == null || allotDetailIds.length == 0) {
            return ResManager.loadKDString("请选择分配明细。", "HSASAllotBillService_0", "swc-hsas-business", new Object[0]);
        }
        // 其他用户正在引用的明细不能同时生成分配单
        Map<String, String> lockedMap = AllotBillHelper.getLockedCache();
        // All IDs are checked before any lock is taken, so a conflict leaves the cache untouched.
        // Locks held by the same user do not block, so a repeated attempt by one user passes.
        for (Object allotDetailId : allotDetailIds) {
            String lockUserId = lockedMap.get(String.valueOf(allotDetailId));
            if (lockUserId != null && !lockUserId.equals(userId)) {
                return ResManager.loadKDString("分配明细正在被其他用户生成分配单，请稍后再试。", "HSASAllotBillService_1",
                        "swc-hsas-business", new Object[0]);
            }
        }
        for (Object allotDetailId : allotDetailIds) {
            lockedMap.put(String.valueOf(allotDetailId), userId);
        }
        // The updated map is written back as a whole, and the locks take effect only once it is
        // stored.
        AllotBillHelper.putLockedCache(lockedMap);

        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        DynamicObject[] allotDetails = detailHelper.query("person.name,org,allottpl,amount,allotbillstatus,allotbill,allot",
                new QFilter[]{new QFilter("id", "in", allotDetailIds)});
        StringBuilder errorMsg = new StringBuilder();
        Map<String, List<DynamicObject>> groupMap = new LinkedHashMap<>(16);
        for (DynamicObject allotDetail : allotDetails) {
            // Every already-built detail is reported, not just the first, and none of the
            // selection is used if any detail is built.
            if (HAS_BUILD.equals(allotDetail.getString("allotbillstatus"))) {
                errorMsg.append(String.format(ResManager.loadKDString("%s的分配明细已生成分配单%s。", "HSASAllotBillService_2",
                        "swc-hsas-business", new Object[0]), allotDetail.getString("person.name"),
                        allotDetail.getString("allotbill")));
                continue;
            }
            // The key joins the org ID and the template ID, so org 10 and template 7 give "10_7".
            // LinkedHashMap keeps groups, and therefore bills, in first-seen order.
            String groupKey = allotDetail.getLong("org.id") + "_" + allotDetail.getLong("allottpl.id");
            groupMap.computeIfAbsent(groupKey, key -> new ArrayList<>(10)).add(allotDetail);
        }
        // This user's locks are released before returning, so a failed run does not keep blocking
        // others.
        if (errorMsg.length() > 0) {
            AllotBillHelper.clearLockedCache(userId);
            return errorMsg.toString();
        }

        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_allotbill");
        Map<String, BigDecimal> summaryMap = new LinkedHashMap<>(groupMap.size());
        Date now = new Date();
        for (List<DynamicObject> groupDetails : groupMap.values()) {
            // A group is never empty, because a key is created only when a detail is added to it.
            DynamicObject firstDetail = groupDetails.get(0);
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (DynamicObject allotDetail : groupDetails) {
                // No detail's amount may be null, because BigDecimal.add throws on a null
                // argument.
                totalAmount = totalAmount.add(allotDetail.getBigDecimal("amount"));
            }
            DynamicObject allotBill = billHelper.generateEmptyDynamicObject();
            allotBill.set("org", firstDetail.getLong("org.id"));
            allotBill.set("allottpl", firstDetail.getLong("allottpl.id"));
            // The number comes from the platform code rule with the org ID as the organisation
            // argument, after org and template are set on the bill.
            allotBill.set("billno", CodeRuleServiceHelper.getNumber("hsas_allotbill", allotBill, firstDetail.getString("org.id")));
            allotBill.set("totalamount", totalAmount);
            allotBill.set("billstatus", STATUS_A);
            allotBill.set("financingstatus", STATUS_A);
            allotBill.set("finaccountstatus", STATUS_A);
            allotBill.set("creator", userId);
            allotBill.set("createtime", now);
            // The bill is saved before its ID and number are copied to the details of its group.
            billHelper.saveOne(allotBill);
            for (DynamicObject allotDetail : groupDetails) {
                allotDetail.set("allotbillstatus", HAS_BUILD);
                allotDetail.set("allot", allotBill.getLong("id"));
                allotDetail.set("allotbill", allotBill.getString("billno"));
            }
            summaryMap.put(allotBill.getString("billno"), totalAmount);
        }
        // All loaded details are updated in one call, after every bill exists.
        detailHelper.update(allotDetails);
        // 汇总结果供页面展示，锁定的明细生成完成后释放
        SWCAppCache.get("hsas").put(AllotBillHelper.SUMMARY_CACHE_KEY + userId, summaryMap);
        AllotBillHelper.clearLockedCache(userId);
        return null;
    }
}
