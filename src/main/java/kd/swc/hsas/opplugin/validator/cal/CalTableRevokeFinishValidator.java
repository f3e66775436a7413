/*
 * Allows revoking a finish only for records whose calstate is SETTLE_ACCOUNTS. Every other record
 * gets a message that names its salary file number, after the inherited checks from
 * super.validate() have run.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalTableRevokeFinishValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities){
            int calStatus = dataEntity.getDataEntity().getInt("calstate");
            // This check applies to every entity in the batch, unlike the payslip validators,
            // which check a single record.
            if (calStatus != CalStateEnum.SETTLE_ACCOUNTS.getCode()){
                String fileNumber = dataEntity.getDataEntity().getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为 %s 的核算记录不是已结束状态，无法撤销结束。",
                        "CalTableRevokeFinishValidator_1","swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            }
        }
    }
}
