/*
 * On the "donothing_setting" operation, after the base validator's own checks, rejects every
 * template whose enable value is not the string "1" with the error that a disabled template cannot
 * have its scope set.
 */
package kd.swc.hsas.opplugin.web.costallot.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AllotTplListSettingValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        if ("donothing_setting".equals(operateKey)) {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // A null enable value also fails, since equals is called on the literal.
                if (!"1".equals(dataEntity.getString("enable"))) {
                    String errorMessage = ResManager.loadKDString("模版未启用，不能设置适用范围！", "AllotTplListSettingValidator_0",
                            "swc-hsas-opplugin", new Object[0]);
                    this.addErrorMessage(extendedDataEntity, errorMessage);
                }
            }

        }

    }
}
