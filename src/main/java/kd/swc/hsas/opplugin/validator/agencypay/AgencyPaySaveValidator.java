/*
 * Rejects saving an agency pay bill whose status is set to anything other than "A", or whose entry
 * rows point to pay details that the database already links to a different bill. Pay detail ids
 * from every bill in the batch are gathered first, so one query serves the whole batch. A second
 * pass then checks each bill against the resulting map.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单保存校验：只有暂存的代发单可以保存，分录中的支付明细不能属于其他代发单
 */
public class AgencyPaySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // Maps each pay detail id to the bill id stored for it in the database; 0 means the detail
        // is not linked to any bill.
        Map<Long, Long> detailBillMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            for (DynamicObject ent : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                // Every id is seeded with 0, so the lookup further down never returns null. A
                // detail that the query does not return stays at 0 and passes.
                detailBillMap.put(ent.getLong("paydetail.id"), 0L);
            }
        }
        // 库中支付明细当前所属的代发单
        if (!detailBillMap.isEmpty()) {
            DynamicObject[] details = new SWCDataServiceHelper("hsas_paydetail").query("id,agencypaybill",
                    new QFilter[]{new QFilter("id", "in", detailBillMap.keySet())});
            for (DynamicObject detail : details) {
                detailBillMap.put(detail.getLong("id"), detail.getLong("agencypaybill"));
            }
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("billstatus");
            if (SWCStringUtils.isNotEmpty(billStatus) && !"A".equals(billStatus)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只有暂存状态的代发单可以保存。",
                        "AgencyPaySaveValidator_0", "swc-hsas-opplugin"));
                // A bill in the wrong status gets only this message, and its rows are not checked.
                continue;
            }
            long billId = dataEntity.getLong("id");
            DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < ents.size(); i++) {
                long otherBillId = detailBillMap.get(ents.get(i).getLong("paydetail.id"));
                // A detail already linked to this same bill passes, so re-saving a bill is
                // allowed. Example: a detail stored with bill 1002 on the third row of bill 1001
                // fails and is reported as row 3, since i starts at 0.
                if (otherBillId != 0L && otherBillId != billId) {
                    addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                            "第%s行的支付明细已生成其他代发单，无法保存。", "AgencyPaySaveValidator_1",
                            "swc-hsas-opplugin"), i + 1));
                }
            }
        }
    }
}
