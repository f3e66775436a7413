/*
 * Checks country/region consistency of salary item group bills on save, submit, audit and
 * confirm-change. checkAreaTypeAndCountry validates the header's areatype and country. Each entry
 * row's salary item, and its formula when present, then go to checkSalaryItemArea, which compares
 * their area settings with the header's. An invalid header is reported once, because the row check
 * repeats the same test and returns silently. Errors are non-fatal, and one row can collect
 * several messages.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <p>
 * Description: 薪酬项目构成及计算公式单据提交、暂存的插件校验
 * </p>
 * 
 *
 */
public class CalItemGroupSaveValidator extends SWCDataBaseValidator {
    // 区域类型 - 通用
    private static final String FIELD_AREATYPE_GENERAL     = "1";
    // 区域类型 - 指定
    private static final String FIELD_AREATYPE_ASSIGN      = "2";

    /**
     * 薪酬项目构成及计算公式单据提交、暂存的插件校验
     */
    @Override
    public void validate() {
        super.validate();
        // 仅在保存、提交、审核、确认变更时校验
        if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey()) || "audit".equals(getOperateKey())
                || "donothing_confirmchange".equals(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // 校验国家/地区
                checkAreaTypeAndCountry(dataEntity);
                // Entry checks run only when rows exist; a bill with no rows is judged on its
                // header alone.
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("entryentity");
                if (entryentityColl != null && entryentityColl.size() != 0) {
                    // 校验分录
                    checkEntryData(dataEntity, entryentityColl, dynamicObject);
                }
            }
        }
    }
    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {
        int index = 0;
        for (DynamicObject entry : entryentityColl) {
            index++;
            // This template takes the row number through %s. It is replaced by the formula
            // template before the second call, so each check reports its own text.
            String errorMsg = ResManager.loadKDString("第%s行分录，请正确填写国家地区符合的薪酬项目。", "CalRuleSaveValidator_7",
                    "swc-hsas-opplugin");
            DynamicObject salaryitemDynamicObject = (DynamicObject) entry.get("salaryitem");
            // 校验薪酬项目的国家地区
            checkSalaryItemArea(dataEntity,salaryitemDynamicObject,calRuleObj,index,errorMsg);
            // 公式
            DynamicObject formulabaseDynamicObject = (DynamicObject) entry.get("formula");
            if (null != formulabaseDynamicObject) {
                errorMsg = ResManager.loadKDString("第%s行分录，请正确填写国家地区符合的计算公式。", "CalRuleSaveValidator_8",
                        "swc-hsas-opplugin");
                // 校验国家地区
                checkSalaryItemArea(dataEntity,formulabaseDynamicObject,calRuleObj,index,errorMsg);
            }
        }
    }
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");
        // The header is invalid when areatype is empty, when it is "2" (assigned) with country id
        // 0, or when it is "1" (general) with a country set. For example, areatype "1" with
        // country id 5 fails.
        boolean check = SWCStringUtils.isEmpty(areatype) || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0L == countryId)
                || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != countryId);
        if (check) {
            String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。", "CalRuleSaveValidator_6", "swc-hsas-opplugin");
            addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            return;
        }
    }
    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject entry, DynamicObject calRuleObj,
            int index, String errMsg) {
        /* 薪酬项目所属国家地区(areatype)必须是当前计算规则的子集,当前计算规则是指定国家,薪酬项目国家只能是当前计算规则国家；
         * 当前计算规则是通用,薪酬项目只能是通用,且不能带具体国家
         * 
         */
        // 获取计算规则的国家地区
        String areatype = calRuleObj.getString("areatype");
        long calRuleCountryId = calRuleObj.getLong("country.id");
        // 如果国家地区为空或者(地区类型为指定，国家地区没填),或者(地区类型为通用，国家地区填写了),不做后续校验

        boolean areacheck = SWCStringUtils.isEmpty(areatype)
                || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0L == calRuleCountryId)
                || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0L != calRuleCountryId);
        if (areacheck) {
            return;
        }
        // 获取薪酬项目的国家地区和具体国家
        String itemAreatype = entry.getString("areatype");
        long itemCountryId = entry.getLong("country.id");
        // 如果薪酬项目的国家地区为空 或者(地区类型为指定 且 国家为空) 或者(地区类型为通用 且 国家不为空), 需要抛出错误
        if (SWCStringUtils.isEmpty(itemAreatype)) {
            addErrorMessage(dataEntity, String.format(errMsg, index));
        }
        // Under a general header the item must itself be general with no country. An item with
        // areatype "2" and a country therefore gets two messages.
        if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
            // 如果当前计算规则是通用,计算项目只能是通用地区且不带具体国家
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
            if (0L != itemCountryId) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
        } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
            // 如果当前计算规则是指定国家,计算项目只能是指定国家或通用(但通用时不能带具体国家)
            if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0L) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
            if (0L != itemCountryId) {
                if (itemCountryId != calRuleCountryId) {
                    addErrorMessage(dataEntity, String.format(errMsg, index));
                }
            }
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                if (itemCountryId != 0L) {
                    addErrorMessage(dataEntity, String.format(errMsg, index));
                }
            }
        }
    }
}
