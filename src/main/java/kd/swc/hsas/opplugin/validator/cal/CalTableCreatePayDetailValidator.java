/*
 * Checks calculation records before pay details are generated for them. Records in the terminated
 * hold are refused first, then records not in APPROVAL or APPROVALED, then records whose pay state
 * is already set to something other than UNCREATE.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 核算表-生成发放明细校验器：直接审批或审批通过、未生成明细、未终止发放的核算记录才能生成
 */
public class CalTableCreatePayDetailValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            int calState = dynamicObject.getInt("calstate");
            String payState = dynamicObject.getString("paystate");
            String fileNumber = dynamicObject.getString("salaryfile.number");
            // The hold check comes first, so a terminated record is reported that way even when
            // its calc state would also fail.
            if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(dynamicObject.getString("onholdstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录为终止发放状态，无法生成发放明细。",
                        "CalTableCreatePayDetailValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (calState != CalStateEnum.APPROVAL.getCode() && calState != CalStateEnum.APPROVALED.getCode()) {
                // Both direct approval and a passed approval bill qualify; every other state,
                // including AUDIT, is refused.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态不为直接审批或审批通过，无法生成发放明细。",
                        "CalTableCreatePayDetailValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber));
            } else if (!SWCStringUtils.isEmpty(payState) && !SWCStringUtils.equals(payState, PayStateEnum.UNCREATE.getCode())) {
                // An empty pay state is treated like UNCREATE, so records that have never had
                // details generated pass.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("档案编号为%s的核算记录已生成发放明细，无法再次生成。",
                        "CalTableCreatePayDetailValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber));
            }
        }
    }
}
