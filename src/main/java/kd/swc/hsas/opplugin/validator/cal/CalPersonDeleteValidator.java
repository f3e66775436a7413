/*
 * Stops deletion of calculation person records that are finished, audited or in any approval
 * state, and reports each one by its salary file number. Records in any other calc state pass.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 删除核算人员校验器：已审核及之后状态（审批、结束）的核算记录不能删除
 */
public class CalPersonDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base checks of SWCDataBaseValidator run before these state checks.
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int calState = dynamicObject.getInt("calstate");
            // The file number is used only to fill the message text.
            String fileNumber = dynamicObject.getString("salaryfile.number");
            // Finished records get their own message; the audit and approval states share one
            // message that asks for an unaudit first.
            if (calState == CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经结束，无法删除核算人员。",
                        "CalPersonDeleteValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.AUDIT.getCode() || calState == CalStateEnum.APPROVAL.getCode()
                    || calState == CalStateEnum.WAIT_APPROVALED.getCode() || calState == CalStateEnum.APPROVALING.getCode()
                    || calState == CalStateEnum.APPROVALED.getCode() || calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经审核，无法删除核算人员，请先反审核。",
                        "CalPersonDeleteValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber));
            }
        }
    }
}
