/*
 * Allows bulk deletion of approval bills only when a bill's in-memory approvestatus is "A". Any
 * other value, null included, adds a fatal error for that bill whose text is the key
 * "specialremark"; each bill in the batch is judged on its own.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 
 * 
 * <p>
 * Description：批量删除审批单的校验器
 * </p>
 * 
 *
 */
public class CalApproveDeleteBillValidator extends AbstractValidator {
    public CalApproveDeleteBillValidator() {
    }

    @Override
    public void validate() {
        // 获取数据实体
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 只允许删除状态为A的单据
            String approvesStatus = dataEntity.getString("approvestatus");
            if (!"A".equals(approvesStatus)) {
                addFatalErrorMessage(extendedDataEntity, "specialremark");
            }
        }
    }

}
