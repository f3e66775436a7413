/*
 * Lets a bill be submitted only when its status is "A" and it has at least one entry row. A bill
 * that fails the status test gets only the status message, never both.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 代发单提交校验：只有暂存且有分录的代发单可以提交
 */
public class AgencyPaySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A missing status fails here too, because only the exact value "A" passes.
            if (!"A".equals(dataEntity.getString("billstatus"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只有暂存状态的代发单可以提交。",
                        "AgencyPaySubmitValidator_0", "swc-hsas-opplugin"));
            } else if (dataEntity.getDynamicObjectCollection("entryentity").isEmpty()) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("代发单没有支付明细，无法提交。",
                        "AgencyPaySubmitValidator_1", "swc-hsas-opplugin"));
            }
        }
    }
}
