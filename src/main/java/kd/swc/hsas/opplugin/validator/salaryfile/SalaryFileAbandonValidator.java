/*
 * Stops the abandon operation for any record whose status is "E", the abandoned state, with one
 * ordinary error per such record.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities){
            // 状态E表示已废弃
            if (SWCStringUtils.equals(dataEntity.getDataEntity().getString("status"), "E")){
                // String.format is given no arguments here, so it only returns the loaded
                // localized text.
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString(
                                        ":数据已为废弃状态",
                                        "SalaryFileAbandonValidator_0",
                                        "swc-hsas-opplugin",
                                        new Object[]{})));
            }
        }
    }
}
