/*
 * For each payroll group, asks HSASCloudCollaHelper which payroll acts in the entry rows need a
 * field mapping scheme, keyed by act id as a string. It then reports every row whose act needs one
 * but whose fieldmap is null, naming the act by its alias. A group with two such rows gets two
 * messages.
 */
package kd.swc.hsas.opplugin.validator.cloudcolla;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.cloudcolla.HSASCloudCollaHelper;

/**
 * 薪资核算组校验器
 */
public class PayRollActGrpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            this.checkIfFieldMapNotChoose(extendedDataEntity);
        }
    }

    /**
     * @Description 检查任务必选字段映射方案是否未选
     */
    private void checkIfFieldMapNotChoose(ExtendedDataEntity extendedDataEntity) {
        DynamicObject payRollGrpDyobj = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryentities = payRollGrpDyobj.getDynamicObjectCollection("entryentity");
        Map<String, Boolean> payRollActIsMustFieldMapRel = HSASCloudCollaHelper.getPayRollActGrpIsMustFieldMap(entryentities);
        // An empty map means no act in the rows needs a mapping, so the row scan is skipped.
        if (payRollActIsMustFieldMapRel.isEmpty()) { // 没有必选字段映射方案的任务
            return;
        }
        for (DynamicObject entryentity : entryentities) {
            this.validateFieldMapNotChoose(payRollActIsMustFieldMapRel, extendedDataEntity, entryentity);
        }
    }

    private void validateFieldMapNotChoose(Map<String, Boolean> payRollActIsMustFieldMapRel, ExtendedDataEntity extendedDataEntity,
                                           DynamicObject entryentity) {
        DynamicObject payRollActDyobj = entryentity.getDynamicObject("payrollact");
        // The map value is unboxed inside the condition, so the map is expected to hold an entry
        // for every act id that appears in the rows.
        if (payRollActIsMustFieldMapRel.get(payRollActDyobj.getString("id")) && null == entryentity.get("fieldmap")) { // 必选未选中
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                    "%s需要字段映射方案，请选择字段映射方案！", "PayRollActGrpValidator_1", "swc-hsas-opplugin", new Object[0]), payRollActDyobj.getString("alias")));
        }
    }
}
