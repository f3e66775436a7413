/*
 * Allows withdrawing a submitted approval bill only when its in-memory approvestatus is "C". Every
 * other value, null included, adds a fatal error whose text is "specialremark", and each bill in
 * the batch is judged separately.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 
 * 
 * <p>
 * Description：撤销审批单的校验器
 * </p>
 * 
 *
 */
public class CalApproveUnsubmitBillValidator extends AbstractValidator {
    public CalApproveUnsubmitBillValidator() {
    }

    @Override
    public void validate() {
        // 获取数据实体
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 只允许撤销状态为C的单据
            String approvesStatus = dataEntity.getString("approvestatus");
            if (!"C".equals(approvesStatus)) {
                addFatalErrorMessage(extendedDataEntity, "specialremark");
            }
        }
    }

}
