/*
 * Checks each pay detail picked for agency bill creation and rejects it for the first reason that
 * applies: already on a bill, paying or paid, under a hold status in ONHOLD_BLACK, or with no pay
 * subject version. Every rejection uses one message template, filled with the person's name,
 * employee number, salary item name and that reason.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;

/**
 * 支付明细生成代发单校验：未生成代发单、未付款、未被停缓发且有支付科目的明细才能生成代发单
 */
public class PaydetailCreateBillValitor extends AbstractValidator {

    private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";

    /** 生效中的停缓发状态：缓发、待发放、终止发放 */
    private static final List<String> ONHOLD_BLACK = Arrays.asList(
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject detail = extendedDataEntity.getDataEntity();
            String reason;
            String payState = detail.getString("paystate");
            // Either the generated state or a non-zero bill link counts as already billed, so a
            // detail linked to a bill but not flagged is still rejected.
            if (AgencyPayStateEnum.GENERATED.getCode().equals(detail.getString("agencypaystate"))
                    || detail.getLong("agencypaybill") != 0L) {
                reason = ResManager.loadKDString("已生成代发单", "PaydetailCreateBillValitor_1", SWC_HSAS_OPPLUGIN);
            } else if (PayStateEnum.PAYING.getCode().equals(payState) || PayStateEnum.PAID.getCode().equals(payState)) {
                // For paying or paid details, the reason is the state's own description rather
                // than a fixed text.
                reason = PayStateEnum.getDesc(payState);
            } else if (ONHOLD_BLACK.contains(detail.getString("onholdstatus"))) {
                // onholdstatus is compared as a string, which is why the enum codes in
                // ONHOLD_BLACK are converted with String.valueOf.
                reason = ResManager.loadKDString("已停缓发", "PaydetailCreateBillValitor_2", SWC_HSAS_OPPLUGIN);
            } else if (detail.getDynamicObject("paysubjecthis") == null) {
                reason = ResManager.loadKDString("未设置支付科目", "PaydetailCreateBillValitor_3", SWC_HSAS_OPPLUGIN);
            } else {
                // Only a detail that passes all four checks reaches here, and it gets no message.
                // For example, a held detail fills the template with the person's name, number and
                // item name, followed by 已停缓发.
                continue;
            }
            // %s(%s)的薪酬项目%s的支付明细%s，无法生成代发单。
            addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                    "%s(%s)的薪酬项目%s的支付明细%s，无法生成代发单。", "PaydetailCreateBillValitor_0", SWC_HSAS_OPPLUGIN),
                    detail.getString("personhis.name"), detail.getString("personhis.empnumber"),
                    detail.getString("salaryitem.name"), reason));
        }
    }
}
