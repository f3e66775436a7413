/*
 * Validates calculation rules on save, submit, audit and confirm-change. Each rule's area type is
 * first checked against its country. Then each entry row is checked for its payout flag, its
 * conversion flag and proration rules, and for whether its salary item and formula agree with the
 * rule's area. Problems are recorded per data entity through addErrorMessage, with 1-based row
 * numbers, and the validation goes on afterwards. checkSalaryItemArea repeats the header area test
 * and skips rows when the header is inconsistent, so a bad header is reported once instead of once
 * per row.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 计算规则保存提交的校验器
 *
 */
public class CalRuleSaveValidator extends SWCDataBaseValidator {

    private static final String FIELD_AREATYPE_GENERAL = "1";
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    @Override
    public void validate() {
        super.validate();
        // Any other operation key skips every check in this validator.
        if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey()) ||
                "audit".equals(this.getOperateKey()) || "donothing_confirmchange".equals(this.getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // The header area check runs before the empty-entry test, so a rule with no entry
                // rows is still checked for area type and country.
                checkAreaTypeAndCountry(dataEntity);
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("calruleitementry");
                if (entryentityColl == null || entryentityColl.size() == 0) {
                    continue;
                }
                checkEntryData(dataEntity, entryentityColl, dynamicObject);
            }
        }
    }

    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {
        // Incremented before any check, so the first row is reported as row 1.
        int index = 0;
        DynamicObject prorationRule = calRuleObj.getDynamicObject("prorationrule");
        for (DynamicObject entry : entryentityColl) {
            index++;
            DynamicObject salaryitemDynamicObject = (DynamicObject) entry.get("salaryitem");
            // The payout check reads the data type by number ("1020_S"), while the conversion
            // check below reads it by id (1020 or 1010).
            String datatypeNumber = entry.getString("salaryitem.datatype.number");
            // 是否发放项目
            Boolean ispayoutitem = entry.getBoolean("ispayoutitem");
            // 只有数据类型为金额的薪酬项目才能设置为实发项目
            if (!"1020_S".equals(datatypeNumber) && ispayoutitem) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%s行分录，只可将数据类型=金额的薪酬项目设置为实发项目", "CalRuleSaveValidator_2", "swc-hsas-opplugin", new Object[0]),
                        index));
                // A row that fails the payout check gets only this message; its remaining checks,
                // including the area checks, are skipped.
                continue;
            }
            long dataTypeId = salaryitemDynamicObject.getLong("datatype.id");
            String isCovert = entry.getString("isconvert");
            // isconvert "1" is allowed only for salary items whose data type id is 1020 or 1010;
            // any other id fails here and the rest of the row is skipped.
            if (SWCStringUtils.equals(isCovert, "1") && dataTypeId != 1020L
                    && dataTypeId != 1010L) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%s行分录，只有数据类型为金额或数值类型的薪酬项目，分段是否折算才能设置为是", "CalRuleSaveValidator_3", "swc-hsas-opplugin", new Object[0]),
                        index));
                continue;
            }
            // The next two checks do not continue, so one row can collect these messages plus the
            // area messages below.
            if (SWCStringUtils.equals(isCovert, "0") && null != entry.getDynamicObject("customprorationrule")) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%s行分录，分段是否折算值设置为否，个性分段折算规则不能维护值", "CalRuleSaveValidator_4", "swc-hsas-opplugin", new Object[0]),
                        index));
            }
            // The proration rule is read once from the rule header, so any row with isconvert "1"
            // requires the header-level rule to be set.
            if (SWCStringUtils.equals(isCovert, "1") && null == prorationRule) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%s行分录，分段是否折算值设置为是，分段折算规则不能为空", "CalRuleSaveValidator_5", "swc-hsas-opplugin", new Object[0]),
                        index));
            }

            String errorMsg = ResManager.loadKDString("第%s行分录，请正确填写国家地区符合的薪酬项目。", "CalRuleSaveValidator_7", "swc-hsas-opplugin", new Object[0]);
            // The message keeps a %s placeholder, which checkSalaryItemArea fills with the row
            // index.
            checkSalaryItemArea(dataEntity, salaryitemDynamicObject, calRuleObj, index, errorMsg);

            DynamicObject formulabaseDynamicObject = (DynamicObject) entry.get("formula");
            // The formula is optional, and only a filled formula is checked against the rule's
            // area.
            if (null != formulabaseDynamicObject) {
                errorMsg = ResManager.loadKDString("第%s行分录，请正确填写国家地区符合的计算公式。", "CalRuleSaveValidator_8", "swc-hsas-opplugin", new Object[0]);
                // 校验计算公式
                checkSalaryItemArea(dataEntity, formulabaseDynamicObject, calRuleObj, index, errorMsg);
            }
        }

    }

    /**
     * Flags an area type and country that contradict each other on the rule header. That covers an
     * empty area type, the assign type "2" with no country (id 0), and the general type "1" with a
     * country set. For example, areatype "1" with country id 5 is an error.
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");
        // 地区类型为空，或地区类型与国家地区不匹配
        boolean check = SWCStringUtils.isEmpty(areatype)
                || SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0 == countryId
                || SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0 != countryId;
        if (check) {
            String errorMsg = ResManager.loadKDString("请正确填写国家地区内容。", "CalRuleSaveValidator_6", "swc-hsas-opplugin", new Object[0]);
            addErrorMessage(dataEntity, String.format(errorMsg, obj.getString("name")));
            return;
        }

    }

    /**
     * 校验薪酬项目地区
     * 
     * @param dataEntity 计算规则信息
     * @param entry 待校验的薪酬项目或计算公式
     * @param calRuleObj 计算规则
     * @param index 所在行
     * @param errMsg 错误信息
     */
    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject entry, DynamicObject calRuleObj, int index, String errMsg) {

        // Uses the same header condition as checkAreaTypeAndCountry, so rows are not checked
        // against an area that has already been reported as invalid.
        String areatype = calRuleObj.getString("areatype");
        long calRuleCountryId = calRuleObj.getLong("country.id");
        // 计算规则本身的地区类型与国家地区不匹配时不再校验
        boolean areacheck = SWCStringUtils.isEmpty(areatype)
                || SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0 == calRuleCountryId
                || SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0 != calRuleCountryId;
        if (areacheck) {
            return;
        }
        String itemAreatype = entry.getString("areatype");
        long itemCountryId = entry.getLong("country.id");
        // 校验项不存在地区类型
        if (SWCStringUtils.isEmpty(itemAreatype)) {
            // An empty item area type also fails the general-type test below, so under a general
            // rule it produces two messages for the same row.
            addErrorMessage(dataEntity, String.format(errMsg, index));
        }
        // Under a general rule, the item must be of the general type and must not have a country.
        if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
            // 类型为一般地区，地区类型不为一般地区
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
            // 地区类型为一般地区，但是存在具体国家地区
            if (0 != itemCountryId) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
        } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
            // 类型为指定地区，地区类型为指定地区时，国家地区不能为空
            if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
            // 如果地区不为空，则该地区应与计算规则一致
            if (0 != itemCountryId && itemCountryId != calRuleCountryId) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
            // 地区类型为一般地区，但是存在具体国家地区
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0) {
                addErrorMessage(dataEntity, String.format(errMsg, index));
            }
        }
    }

}
