/*
 * Decides whether each calculation record may be approved directly: it must not be in the
 * terminated-payment hold, and its calc state must be AUDIT. The checks run in a fixed order and
 * the first match picks the message, so a terminated record in AUDIT still fails with the hold
 * message.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 核算表-直接审批校验器：只有已审核、未终止发放的核算记录可以直接审批
 */
public class CalTableApproveValidator extends SWCDataBaseValidator {

    /**
     * This validator reads the file number through salaryfilev, whereas the other cal validators
     * read salaryfile.number.
     */
    private static final String FILEVNUMBER = "salaryfilev.number";

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int calState = dynamicObject.getInt("calstate");
            String fileNumber = dynamicObject.getString(FILEVNUMBER);
            // The hold status is stored as a string, so the enum code is turned into a string
            // before comparing.
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(dynamicObject.getString("onholdstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录为终止发放状态，无法直接审批。",
                        "CalTableApproveValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.APPROVAL.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经直接审批，无需再次审批。",
                        "CalTableApproveValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.WAIT_APPROVALED.getCode() || calState == CalStateEnum.APPROVALING.getCode()
                    || calState == CalStateEnum.APPROVALED.getCode() || calState == CalStateEnum.APPROVALED_NOT_PASS.getCode()) {
                // All four approval-bill states share this message.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已生成审批单，无法直接审批。",
                        "CalTableApproveValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState == CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已经结束，无法直接审批。",
                        "CalTableApproveValidator_3", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState != CalStateEnum.AUDIT.getCode()) {
                // This is the catch-all for every state not named above, so only AUDIT passes. For
                // example, CALED lands here with the not-audited message.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录未审核，无法直接审批。",
                        "CalTableApproveValidator_4", "swc-hsas-opplugin", new Object[0]), fileNumber));
            }
        }
    }
}
