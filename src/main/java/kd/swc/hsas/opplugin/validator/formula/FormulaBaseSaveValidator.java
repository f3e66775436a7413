/*
 * Checks, for each formula base being saved, that its own area type and country agree, and then
 * that they match its salary item's area type and country. A general type ("1") must have no
 * country and an assigned type ("2") must have one. The salary item is compared only when the
 * formula's own setting passes. Every failure uses the same message, and the item comparison can
 * add several messages to one entity.
 */
package kd.swc.hsas.opplugin.validator.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 公式基础信息校验器（保存操作）
 */
public class FormulaBaseSaveValidator extends SWCDataBaseValidator {
    /**
     * 适用地区，普适性
     */
    private static final String FIELD_AREATYPE_GENERAL = "1";
    /**
     * 适用地区，指定国家
     */
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验适用地区、国家地区
            checkAreaTypeAndCountry(dataEntity);
        }
    }

    /**
     * 校验适用地区、国家地区
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void checkAreaTypeAndCountry(final ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();

        String areatype = obj.getString("areatype");
        // A country id of 0 means no country is set, and the checks below read it that way.
        long countryId = obj.getLong("country.id");

        // 适用地区为空，或者，适用地区为“指定国家”，但是却没有填写国家，或者，适用地区为“普适性”，但是却填写了国家
        if (SWCStringUtils.isEmpty(areatype)
                || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0L == countryId)
                || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != countryId)) {
            // Example: area type "2" with country 0 fails here. An area type other than "1" or "2"
            // passes this check, and in the item step only the empty item type check then applies.
            String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
            addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            // Returning here keeps the item comparison from running on an inconsistent setting, so
            // this step adds at most one message.
            return;
        }

        checkSalaryItemArea(dataEntity, obj);
    }

    /**
     * 校验适用地区
     */
    private void checkSalaryItemArea(final ExtendedDataEntity dataEntity, final DynamicObject obj) {
        // The salary item is read without a null check, so any formula base that reaches this
        // point is expected to have one.
        DynamicObject dynamicObject = obj.getDynamicObject("salaryitem");
        long itemCountryId = dynamicObject.getLong("country.id");
        long countryId = obj.getLong("country.id");
        String areatype = obj.getString("areatype");
        String itemAreatype = dynamicObject.getString("areatype");
        // An item with no area type fails whatever the formula's own setting is.
        if (SWCStringUtils.isEmpty(itemAreatype)) {
            String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
            addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            return;
        }
        // 当前是普适性
        if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
            // For a general formula, the item must be general and have no country. An item of type
            // "2" with country 5 fails both checks and gets two messages.
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                    "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
                addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            }
            if (0L != itemCountryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                    "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
                addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            }
        } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
            // 当前是指定国家
            if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0) {
                // For an assigned formula, an item of type "2" must itself have a country.
                String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                    "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
                addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            }
            // Any item country must equal the formula's country. Example: formula country 5 with
            // item country 7 fails here, and item country 0 skips this check.
            if (0L != itemCountryId && itemCountryId != countryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                    "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
                addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            }
            // A general item may not carry a country. Example: formula country 5 with item type
            // "1" and country 7 fails both this check and the one above, which gives two messages.
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0) {
                String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。",
                    "FormulaBaseSaveValidator_0", "swc-hsas-opplugin", new Object[] {});
                addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            }
        }
    }

}
