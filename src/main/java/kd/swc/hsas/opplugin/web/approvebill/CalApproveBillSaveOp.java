/*
 * On saving an approval bill from its own form page, sets the calculation tables the page cached
 * for the bill to waiting-for-approval, then re-states the tables the page cached as removed from
 * the bill. beginOperationTransaction reads "source" and "pageid" from the operation option and
 * pulls both id lists from the cache scoped to that page id. It also collects the task id of each
 * saved bill. The wait update runs before the removed-table update, so a table reached by both
 * ends with the removed-table state.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * @Description 审批单SAVE操作后更新核算表的核算状态
 */
public class CalApproveBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        OperateOption option = this.getOption();

        Map<String, String> variables = option.getVariables();

        String source = variables.get("source");

        // Any other source value, including a missing (null) one, returns here before the cache is
        // read or any table is touched.
        if (!"FormBill".equals(source)) {
            // 只有单页面保存时才执行
            return;
        }

        String pageId = variables.get("pageid");
        // The cache is scoped by page id, so only ids the form page stored under this same page id
        // are visible here.
        ISWCAppCache appCache = SWCAppCache.get(pageId);

        // May be null or empty; updateCalTableStateToWait treats either as nothing to do.
        List<Long> allCalTableIdList = (List<Long>) appCache.get("entryCalTableIds", List.class);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Holds one task id per saved bill, in entity order, with duplicates kept.
        List<Long> calTaskIdSet = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            calTaskIdSet.add(dataEntity.getLong("caltask.id"));
        }

        String operationKey = e.getOperationKey();
        // Any other operation key that reaches this plugin stops here with no table changes.
        if ("save".equals(operationKey)) {
            // 审批单下的总核算表和子核算表状态更新为等待审批
            updateCalTableStateToWait(allCalTableIdList);
            // 更新审批单中已删除的核算表的状态
            updateCalTableStateToAudit(appCache, calTaskIdSet);
        }
    }

    /**
     * 更新审批单中已删除的核算表的状态：存在于非审批通过的核算表中的为审批不通过，否则为已审核
     * 
     * @param appCache
     * @param calTaskIdSet
     */
    protected void updateCalTableStateToAudit(ISWCAppCache appCache, List<Long> calTaskIdSet) {
        // Ids of tables removed from the bill on the page; null or empty means no query or save
        // runs.
        List<Long> deleteCalTableIds = (List<Long>) appCache.get("deleteCalTableIds", List.class);
        if (CollectionUtils.isEmpty(deleteCalTableIds)) {
            return;
        }
        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();

        // 根据核算任务Id查询非审批通过的核算表
        Map<Long, Integer> unAuditCalTableMap = new HashMap<>(16);
        // getNotPassCalTableIds fills unAuditCalTableMap as an out-parameter and returns
        // calTableMap; only the keys (table ids) of both maps are read below.
        Map<Long, Integer> calTableMap =
            approveBillHelper.getNotPassCalTableIds(calTaskIdSet, unAuditCalTableMap);

        saveCalTableStatus(deleteCalTableIds, unAuditCalTableMap, calTableMap);
    }

    /**
     * 保存核算表状态
     * 
     * @param deleteCalTableIds
     * @param unAuditCalTableMap
     * @param calTableMap
     */
    protected void saveCalTableStatus(List<Long> deleteCalTableIds, Map<Long, Integer> unAuditCalTableMap,
        Map<Long, Integer> calTableMap) {

        // Expands the removed ids with their related summary and child table ids, so the whole
        // group is queried and re-stated together.
        List<Long> sumAndChildCaltableIdList =
            HandleProrationHelper.getCaltableRelationData(deleteCalTableIds);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", sumAndChildCaltableIdList);
        DynamicObject[] queryResults = helper.query("calstate", new QFilter[] {filter});
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            // Not-passed only when the id is in calTableMap and absent from unAuditCalTableMap;
            // e.g. an id present in both maps, or in neither, gets AUDIT, as does any expanded
            // table not in calTableMap.
            if (calTableMap.containsKey(id) && !unAuditCalTableMap.containsKey(id)) {
                cal.set("calstate", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstate", CalStateEnum.AUDIT.getCode());
            }
        }
        // One batch save writes every queried row.
        helper.save(queryResults);
    }

    /**
     * 将总核算表和子核算表状态更新为等待审批
     * 
     * @param allCalTableIdList
     */
    protected void updateCalTableStateToWait(List<Long> allCalTableIdList) {
        // Returning here also keeps an empty list out of the "in" filter below.
        if (CollectionUtils.isEmpty(allCalTableIdList)) {
            return;
        }

        List<Long> sumAndChildCaltableIdList =
            HandleProrationHelper.getCaltableRelationData(allCalTableIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

        QFilter filter = new QFilter("id", "in", sumAndChildCaltableIdList);

        // Only calstate is selected, so it is the only field the later save changes.
        DynamicObject[] queryResults = helper.query("calstate", new QFilter[] {filter});

        for (DynamicObject dynamicObject : queryResults) {
            dynamicObject.set("calstate", CalStateEnum.WAIT_APPROVALED.getCode());
        }

        helper.save(queryResults);
    }
}
