/*
 * Removes calculation records from one calculation task with a single filtered delete on
 * hsas_caltable, matching both the given record ids and the owning task.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Description: 核算任务辅助方法
 */
public class CalPayrollTaskHelper {

    private CalPayrollTaskHelper() {
    }

    /**
     * 从核算任务中删除核算人员（核算记录及其核算结果分录）
     *
     * @param calTaskId 核算任务ID
     * @param calTableIds 核算人员（核算记录）ID
     */
    public static void deleteCalPerson(Long calTaskId, List<Long> calTableIds) {
        // A null or empty id list returns before any filter is built, so no delete is run with an
        // empty in-list.
        if (calTableIds == null || calTableIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", calTableIds);
        // 只删除属于该核算任务的人员
        filter.and("caltask", "=", calTaskId);
        new SWCDataServiceHelper("hsas_caltable").deleteByFilter(new QFilter[]{filter});
    }
}
