/*
 * Rejects abandoning a salary file history record when its linked salary file already has status
 * "E"; the error names the file number.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/*
 * 薪酬档案历史废弃的校验器
 *
 */
public class SalaryFileHisAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject salaryHisData = dataEntity.getDataEntity();
            // 校验关联薪酬档案的状态是否已经废弃
            if ("E".equals(salaryHisData.getString("salaryfile.status"))) {
                String msg = String.format(ResManager.loadKDString("档案编号%s: 该档案已废弃，不能重复废弃！",
                        "SalaryFileHisAbandonValidator_0",
                        "swc-hsas-opplugin",
                        new Object[] {}), salaryHisData.getString("salaryfile.number"));
                // An ordinary error added once for each such history record.
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
