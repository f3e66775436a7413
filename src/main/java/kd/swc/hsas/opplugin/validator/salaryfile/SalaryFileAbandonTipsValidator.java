/*
 * Validator that never adds errors; it only gives each entity a display bill number made of a
 * localized prefix and the file number, so validation messages identify the record.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 设置薪酬档案废弃前提示校验器
 */
public class SalaryFileAbandonTipsValidator extends AbstractValidator {

    @Override
    public void validate() {
        StringBuilder sb = new StringBuilder();
        for (ExtendedDataEntity extendedEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedEntity.getDataEntity();
            String number = dataEntity.getString("salaryfile.number");
            // Uses the same resource key and prefix as SalaryFileAbandonTipsOp, so labels match
            // before and after the transaction.
            String prefix = ResManager.loadKDString("档案编号", "HSASCalListHelper_6", "swc-hsas-business");
            sb.append(prefix).append(number);
            extendedEntity.setBillNo(sb.toString());
            // The builder is reset so the next entity's label does not carry this one's text.
            sb.setLength(0);
        }
    }
}
