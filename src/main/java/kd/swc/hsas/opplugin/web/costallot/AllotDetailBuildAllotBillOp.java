/*
 * Builds allotment bills from the selected allotment detail records. Inside the operation
 * transaction, the detail ids and the current user id are passed to
 * HSASAllotBillService.buildAllotBill, and a non-empty error message from it cancels the
 * operation. On an exception, the user's locked and summary caches are cleared before the
 * exception propagates.
 */
package kd.swc.hsas.opplugin.web.costallot;

import java.util.List;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASAllotBillService;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 引用分配明细生成分配单
 *
 */
public class AllotDetailBuildAllotBillOp extends SWCDataBaseOp {
    public final Log LOGGER = LogFactory.getLog(AllotDetailBuildAllotBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("allotbillstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        List<String> pkIds = AllotBillHelper.getPkIds(args.getDataEntities());
        // The same user id is used for the build and as the key for the cache cleanup in the catch
        // block.
        String userId = RequestContext.get().getUserId();
        HSASAllotBillService allotBillService = new HSASAllotBillService();
        try {
            String errorMsg = allotBillService.buildAllotBill(pkIds.toArray(), userId);
            // Only a non-empty message cancels; a null or empty result lets the operation
            // continue.
            if (StringUtils.isNotEmpty(errorMsg)) {
                args.setCancelOperation(true);
            }
        } catch (Exception e) {
            // The exception is logged and, after the caches are cleared, rethrown, so the
            // operation fails and its transaction rolls back any bill already saved.
            LOGGER.error("生成分配单出错了：" + e.getMessage());
            // 异常后，如果缓存还在，就删除掉
            AllotBillHelper.clearLockedCache(userId);
            AllotBillHelper.clearSummaryCache(userId);
            throw e;
        }
    }
}
