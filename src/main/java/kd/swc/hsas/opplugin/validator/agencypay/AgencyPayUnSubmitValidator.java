/*
 * Allows withdrawing a submission only for bills in status "B", and refuses any bill that has an
 * entry whose pay detail is in PayStateEnum.PAID. Each failing bill gets at most one message.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.PayStateEnum;

/**
 * 代发单撤销提交校验：只有已提交的代发单可以撤销，明细已付款的不能撤销
 */
public class AgencyPayUnSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (!"B".equals(dataEntity.getString("billstatus"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只有已提交状态的代发单可以撤销提交。",
                        "AgencyPayUnSubmitValidator_0", "swc-hsas-opplugin"));
                continue;
            }
            for (DynamicObject ent : dataEntity.getDynamicObjectCollection("entryentity")) {
                // The pay state is read through the entry's paydetail reference, so each row's own
                // pay detail is checked.
                if (PayStateEnum.PAID.getCode().equals(ent.getString("paydetail.paystate"))) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("代发单中有已付款的支付明细，无法撤销提交。",
                            "AgencyPayUnSubmitValidator_1", "swc-hsas-opplugin"));
                    // One paid row is enough to refuse the bill; breaking here keeps a bill with
                    // several paid rows to a single message.
                    break;
                }
            }
        }
    }
}
