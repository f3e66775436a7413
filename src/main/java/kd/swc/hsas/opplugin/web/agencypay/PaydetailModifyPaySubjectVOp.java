/*
 * Replaces the pay subject version on each selected payment detail with the version chosen on the
 * calling page. The page places a JSON map from pay subject ID to version ID in the app cache
 * under the operation's "pageid". Details are changed only when the page ID, the cached string,
 * the parsed map and a matching entry are all present. The validator runs before any change is
 * made.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.opplugin.validator.agencypay.PayDetailModyPayValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 支付明细修改支付科目版本OP
 */
public class PaydetailModifyPaySubjectVOp extends AbstractOperationServicePlugIn {
    /**
     * The "bo" field of the current version is the key looked up in the cached map.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paysubjecthis.id");
        fieldKeys.add("paysubjecthis.bo");
        fieldKeys.add("paysubjecthis.cashintergration");
        fieldKeys.add("paystate");
        fieldKeys.add("agencypaystate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayDetailModyPayValidator());
    }

    /**
     * begin事务
     * @param e beginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String pageId = variables.get("pageid");

        // With no page ID there is no cache to read, so the details are left unchanged.
        if (SWCStringUtils.isNotEmpty(pageId)) {
            IAppCache cache = AppCache.get(pageId);
            String mapStr = cache.get("paySubjectAndHisMap", String.class);
            if (SWCStringUtils.isNotEmpty(mapStr)) {
                // 支付科目bo -> 支付科目版本id
                Map<String, String> paySubjectAndHis =
                        (Map<String, String>) AgencyPayHelper.jsonToObject(mapStr, Map.class);
                // A null parse result also leaves every detail unchanged.
                if (paySubjectAndHis != null) {
                    for (DynamicObject dataEntity : dataEntities) {
                        String paySubJectId =
                                dataEntity.getString("paysubjecthis.bo");
                        // Details whose pay subject has no entry in the map keep their current
                        // version.
                        String paySubJectVid = paySubjectAndHis.get(paySubJectId);
                        if (SWCStringUtils.isNotEmpty(paySubJectVid)) {
                            // The version is set by its ID string.
                            dataEntity.set("paysubjecthis", paySubJectVid);
                        }
                    }
                }
            }
        }
    }
}
