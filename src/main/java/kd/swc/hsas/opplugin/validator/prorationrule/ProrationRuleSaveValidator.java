/*
 * Checks on save that a proration rule's numerator and denominator formulas each refer to the
 * salary item reserved for that role in ProrationConstants, and adds an error to the entity for
 * each formula that does not.
 */
package kd.swc.hsas.opplugin.validator.prorationrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ProrationRuleSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Base-class validation runs first, then each entity is checked on its own.
        super.validate();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkData(dataEntity);
        }
    }

    private void checkData(ExtendedDataEntity dataEntity) {
        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        DynamicObject numerator = dataEntityObj.getDynamicObject("numerator");
        DynamicObject denominator = dataEntityObj.getDynamicObject("denominator");
        // An empty formula passes; only a formula that is set must point at the matching salary
        // item. Both formulas are checked independently, so one entity can receive two errors.
        if (denominator != null) {
            // The salary item id is read through the formula reference by its dotted property
            // path.
            long salaryitemId = denominator.getLong("salaryitem.id");
            if (!ProrationConstants.DENOMINATOR_SALARYITEM_ID.equals(salaryitemId)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“分母公式”只可引入薪酬项目为“分段折算分母”的计算公式",
                                "ProrationRuleSaveValidator_0", "swc-hsas-opplugin"));
            }
        }
        if (numerator != null) {
            long salaryitemId = numerator.getLong("salaryitem.id");
            if (!ProrationConstants.NUMERATOR_SALARYITEM_ID.equals(salaryitemId)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“分子公式”只可引入薪酬项目为“分段折算分子”的计算公式",
                                "ProrationRuleSaveValidator_1", "swc-hsas-opplugin"));
            }
        }

    }
}
