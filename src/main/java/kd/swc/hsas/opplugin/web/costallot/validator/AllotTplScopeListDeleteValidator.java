/*
 * Blocks the delete operation for applicable-scope rows of a cost allocation template that are
 * both in status "C" and enabled ("1"). The message names the template number and the
 * administrative org number.
 */
package kd.swc.hsas.opplugin.web.costallot.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 适用范围删除校验，已审核且启用中的适用范围不能删除
 */
public class AllotTplScopeListDeleteValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // For any other operate key, this validator adds nothing beyond the base checks.
        if ("delete".equals(operateKey)) {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // Both conditions are required, so an audited but disabled scope, or an enabled
                // scope in another status, can be deleted.
                if ("C".equals(dataEntity.getString("status")) && "1".equals(dataEntity.getString("enable"))) {
                    String errorMessage = String.format(ResManager.loadKDString("模版%s在行政组织%s的适用范围已审核且启用，不能删除！",
                            "AllotTplScopeListDeleteValidator_0", "swc-hsas-opplugin", new Object[0]),
                            dataEntity.getString("allottpl.number"), dataEntity.getString("adminorg.number"));
                    this.addErrorMessage(extendedDataEntity, errorMessage);
                }
            }
        }
    }
}
