/*
 * Supports salary approval bills. It builds a default bill name from the organisation and the
 * calculation task, and it collects the calculation records referenced by approval-bill entries.
 * Each collected list of record IDs is widened through HandleProrationHelper to include related
 * summary and proration records before it is used. Rejected bills of the given tasks yield a map
 * from record ID to the not-passed calculation state, and entries with audit status 0 are also
 * written into a map the caller supplies.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 算薪审批单的辅助方法
 */
public class HSASCalApproveBillHelper {

    /**
     * 默认单据名称：组织名称 + 核算任务名称 + 审批单
     */
    public String createDefaultBillName(String orgName, Long taskId) {
        // A missing task or a null organisation name contributes an empty string, so org "A" with
        // task "May" gives "AMay" followed by the fixed suffix, and org "A" with no task gives "A"
        // plus the suffix.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("name", new QFilter[] {new QFilter("id", "=", taskId)});
        String taskName = task == null ? "" : task.getString("name");
        return (orgName == null ? "" : orgName) + taskName + "审批单";
    }

    /**
     * 审批单分录中的核算记录，连同其汇总及分摊子记录
     */
    public DynamicObject[] getNeedUpdateCalTableList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper) {
        // Returns early so that no query is run with an empty ID list.
        if (approveBillIdList.isEmpty()) {
            return new DynamicObject[0];
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject[] bills = billHelper.query("id,calentryentity.caltableid", new QFilter[] {new QFilter("id", "in", approveBillIdList)});
        List<Long> calTableIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("calentryentity")) {
                calTableIds.add(entry.getLong("caltableid"));
            }
        }
        // The widened ID list includes related records, so the caller's state update also covers
        // summary and proration rows. Only id and calstate are loaded, which is enough for that
        // update.
        List<Long> relationIds = HandleProrationHelper.getCaltableRelationData(calTableIds);
        return calHelper.query("id,calstate", new QFilter[] {new QFilter("id", "in", relationIds)});
    }

    /**
     * 核算任务下审批不通过（approvestatus E）的审批单中的核算记录，连同其汇总及分摊子记录；其中分录审核状态已置为0
     * （已重新生成审批单）的，另放入 unAuditCalTableMap
     */
    public Map<Long, Integer> getNotPassCalTableIds(List<Long> calTaskIds, Map<Long, Integer> unAuditCalTableMap) {
        Map<Long, Integer> calTableMap = new HashMap<>(16);
        if (calTaskIds.isEmpty()) {
            return calTableMap;
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        filter.and("approvestatus", "=", "E");
        // Every record found here is mapped to the same not-passed state code.
        int notPass = CalStateEnum.APPROVALED_NOT_PASS.getCode();
        List<Long> notPassIds = new ArrayList<>(10);
        List<Long> unAuditIds = new ArrayList<>(10);
        for (DynamicObject bill : billHelper.query("id,calentryentity", new QFilter[] {filter})) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("calentryentity")) {
                long calTableId = entry.getLong("caltableid");
                notPassIds.add(calTableId);
                // Entries with audit status 0 also go to unAuditCalTableMap, but they still stay
                // in the returned map.
                if ("0".equals(entry.getString("auditstatus"))) {
                    unAuditIds.add(calTableId);
                }
            }
        }
        HandleProrationHelper.getCaltableRelationData(notPassIds).forEach(id -> calTableMap.put(id, notPass));
        // The caller's map is filled as a side effect, so it must be mutable, and any existing key
        // is overwritten with the not-passed code.
        HandleProrationHelper.getCaltableRelationData(unAuditIds).forEach(id -> unAuditCalTableMap.put(id, notPass));
        return calTableMap;
    }
}
