/*
 * Blocks creating an approval bill for calculation records that are not in a state the check
 * accepts. For each record it reads the calculation state and the on-hold status. It adds a fatal
 * error naming the person and employee number when the state is neither AUDIT nor
 * APPROVALED_NOT_PASS, or when the on-hold status equals the stop-pay code.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;

/**
 * 
 * 
 * <p>
 * Description：生成审批单的校验器
 * </p>
 * 
 *
 */
public class CalApproveCreateBillValidator extends AbstractValidator {
    public CalApproveCreateBillValidator() {
    }

    @Override
    public void validate() {
        // 获取数据实体
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int calstate = dataEntity.getInt("calstate");
            String personNumber = dataEntity.getString("person.empnumber");
            String personName = dataEntity.getString("person.name");
            String onholdstatus = dataEntity.getString("onholdstatus");
            StringBuilder sb = new StringBuilder();
            // The message is built for every record but used only when the check below fails. Its
            // form is name(number) followed by the localized text.
            sb.append(personName).append('(').append(personNumber).append(')')
                .append(ResManager.loadKDString("所属的核算记录生成审批单失败。", "CalApproveCreateBillValidator_1",
                        "swc-hsas-opplugin"));
            // Because && binds tighter than ||, a record fails when its state is outside both
            // allowed codes, or when it is on stop-pay whatever its state; an AUDIT record on
            // stop-pay is still rejected. The on-hold status is read as a string, so the enum code
            // is converted with String.valueOf before comparing.
            if (calstate != CalStateEnum.AUDIT.getCode() && calstate != CalStateEnum.APPROVALED_NOT_PASS.getCode()
                || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
                addFatalErrorMessage(extendedDataEntity, sb.toString());
            }
        }
    }

}
