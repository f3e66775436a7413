/*
 * Allows auditing only calculation records whose state is CALED. The message is chosen by the
 * first state that matches: already audited, finished, in approval, or any other state.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 核算表-审核校验器：只有已核算未审核的核算记录可以审核
 */
public class CalTableAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base checks of SWCDataBaseValidator run before the state checks.
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int calState = dynamicObject.getInt("calstate");
            String fileNumber = dynamicObject.getString("salaryfile.number");
            // Each record gets at most one message, because the branches are exclusive.
            if (calState == CalStateEnum.AUDIT.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经审核，无需再次审核。",
                        "CalTableAuditValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经结束，不能再做审核操作。",
                        "CalTableAuditValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.APPROVAL.getCode() || calState == CalStateEnum.WAIT_APPROVALED.getCode()
                    || calState == CalStateEnum.APPROVALING.getCode() || calState == CalStateEnum.APPROVALED.getCode()
                    || calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                // The direct approval state and the four approval-bill states all count as already
                // in approval.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已进入审批，不能再做审核操作。",
                        "CalTableAuditValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState != CalStateEnum.CALED.getCode()) {
                // Reached for any state not named in the branches above except CALED, which is the
                // only state that passes without a message.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录未核算完成，无法审核。",
                        "CalTableAuditValidator_3", "swc-hsas-opplugin", new Object[0]), fileNumber));
            }
        }
    }
}
