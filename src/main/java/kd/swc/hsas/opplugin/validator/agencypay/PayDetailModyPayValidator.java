/*
 * Blocks changing a pay detail's pay subject once the detail is in the generated agency pay state,
 * or once its pay state is paying or paid.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;

/**
 * 支付明细修改支付科目版本校验：已生成代发单或已进入付款的明细不能修改
 */
public class PayDetailModyPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject detail = extendedDataEntity.getDataEntity();
            String payState = detail.getString("paystate");
            // The generated check runs first, so a detail that is both generated and paying
            // reports only the generated message.
            if (AgencyPayStateEnum.GENERATED.getCode().equals(detail.getString("agencypaystate"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("支付明细已生成代发单，无法修改支付科目。",
                        "PayDetailModyPayValidator_0", "swc-hsas-opplugin"));
            } else if (PayStateEnum.PAYING.getCode().equals(payState) || PayStateEnum.PAID.getCode().equals(payState)) {
                // The message names the current pay state through PayStateEnum.getDesc, so paying
                // and paid details share one text key.
                addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "支付明细%s，无法修改支付科目。", "PayDetailModyPayValidator_1", "swc-hsas-opplugin"),
                        PayStateEnum.getDesc(payState)));
            }
        }
    }
}
