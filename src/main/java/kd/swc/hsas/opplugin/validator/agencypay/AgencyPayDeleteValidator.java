/*
 * Validates deleting agency pay bills: each bill must have billstatus "A", and none of its entries
 * may reference a payment detail that is paying or paid. A failing bill gets one fatal message.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.PayStateEnum;

/**
 * 代发单删除校验：只有暂存的代发单可以删除，明细付款中或已付款的不能删除
 */
public class AgencyPayDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A wrong status reports and skips the entry check, so each bill gets at most one
            // message.
            if (!"A".equals(dataEntity.getString("billstatus"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只有暂存状态的代发单可以删除。",
                        "AgencyPayDeleteValidator_0", "swc-hsas-opplugin"));
                continue;
            }
            for (DynamicObject ent : dataEntity.getDynamicObjectCollection("entryentity")) {
                String payState = ent.getString("paydetail.paystate");
                // Only the PAYING and PAID codes block deletion, and the loop stops at the first
                // blocking entry.
                if (PayStateEnum.PAYING.getCode().equals(payState) || PayStateEnum.PAID.getCode().equals(payState)) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("代发单中有付款中或已付款的支付明细，无法删除。",
                            "AgencyPayDeleteValidator_1", "swc-hsas-opplugin"));
                    break;
                }
            }
        }
    }
}
