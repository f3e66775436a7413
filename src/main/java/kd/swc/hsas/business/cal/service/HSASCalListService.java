/*
 * Two operations on calculation records. One deletes all pay details generated from the given
 * records. The other audits records together with their period proration children and saves them
 * in one update.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Description: 核算列表服务：审核核算记录，删除核算记录生成的发放明细
 */
public class HSASCalListService {

    /**
     * 删除核算记录生成的发放明细
     *
     * @param calTableIds 核算记录ID，可为空
     */
    public void deletePayDetail(List<Long> calTableIds) {
        // Null or empty input returns before the delete, so the delete filter always carries a
        // record list.
        if (calTableIds == null || calTableIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Every pay detail whose calculation record is in the list is deleted, whatever its pay
        // state.
        payDetailHelper.deleteByFilter(new QFilter[]{new QFilter("caltableid", "in", calTableIds)});
    }

    /**
     * 审核：核算记录及其按期间核算的非汇总行置为已审核并保存
     *
     * @param calTables 核算记录
     */
    public void doAudit(DynamicObject[] calTables) {
        if (calTables == null || calTables.length == 0) {
            return;
        }
        List<Long> idList = new ArrayList<>(calTables.length);
        List<DynamicObject> auditList = new ArrayList<>(calTables.length);
        for (DynamicObject calTable : calTables) {
            // The state is set in memory only, and nothing is saved until all children are
            // collected.
            calTable.set("calstate", CalStateEnum.AUDIT.getCode());
            idList.add(calTable.getLong("id"));
            auditList.add(calTable);
        }
        // 按期间核算的非汇总行随汇总行一起审核
        Map<Long, List<DynamicObject>> prorationMap = HandleProrationHelper.getCaltableProrationData(idList);
        // Children come from HandleProrationHelper keyed by parent ID, and only their lists are
        // used here.
        for (List<DynamicObject> childList : prorationMap.values()) {
            for (DynamicObject child : childList) {
                child.set("calstate", CalStateEnum.AUDIT.getCode());
                auditList.add(child);
            }
        }
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Parents and children are saved together in one update call.
        calTableHelper.update(auditList.toArray(new DynamicObject[0]));
    }
}
