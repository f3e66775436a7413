/*
 * Validates salary calculation rules on save, submit and audit. For each rule with at least one
 * calruleitementry row, checkEntryData checks every row's proration flag and payout setting.
 * setConfirmNoFormulaMsg then checks whether the rule's total and net salary items appear in rows
 * without a formula. Row problems are non-fatal errors, while a missing formula is a fatal error
 * that names both items in one message when both apply.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <p>
 * Description: 薪酬计算规则的插件校验
 * </p>
 * 
 *
 */
public class CalRuleAuditValidator extends SWCDataBaseValidator {
    /**
     * Used only to record a failure while reading the total or net salary item from the rule.
     */
    public static final Log logger = LogFactory.getLog(CalRuleAuditValidator.class);

    private static final String TOTAL_SALARY = "totalsalary";
    private static final String NET_SALARY = "netsalary";

    public static final String CAL_RULE_ITEM_ENTRY = "calruleitementry";
    public static final String HSAS_OPP_PLUGIN_MODULE = "swc-hsas-opplugin";

    /**
     * 计算规则已录入“总薪资项目”、“净薪资项目”，但分录中该两个项目缺少“计算公式”时，
     * 提示：总薪资项目(xxx)、净薪资项目(xxx)未设置计算公式。
     * 
     * @param extendedDataEntity
     */
    private void setConfirmNoFormulaMsg(final ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Both start as null, so a failed read leaves them null and the method returns without a
        // message.
        DynamicObject totalSalaryItem = null;
        DynamicObject netSalaryItem = null;
        try {
            totalSalaryItem = (DynamicObject)dataEntity.get(TOTAL_SALARY);
            netSalaryItem = (DynamicObject)dataEntity.get(NET_SALARY);
        } catch (Exception e) {
            CalRuleAuditValidator.logger.error(e);
        }
        // Both items must be set. If either is missing, nothing is reported, even when the other
        // lacks a formula.
        if (totalSalaryItem == null || netSalaryItem == null) {
            return;
        }
        String totalSalaryItemNumber = totalSalaryItem.getString("number");
        String netSalaryItemNumber = netSalaryItem.getString("number");
        DynamicObjectCollection calruleitementry = dataEntity.getDynamicObjectCollection(CAL_RULE_ITEM_ENTRY);
        boolean totalSalaryLacksFormula = false;
        boolean netSalaryLacksFormula = false;
        // Items are matched by number, and a row counts as lacking a formula when formula.number
        // reads as null. If total and net are the same item, one such row sets both flags.
        for (DynamicObject dynamicObject : calruleitementry) {
            // The flags mean the item appears in a row with no formula. An item that does not
            // appear in any row raises nothing.
            if (totalSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                && dynamicObject.getString("formula.number") == null) {
                totalSalaryLacksFormula = true;
            }

            if (netSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number"))
                && dynamicObject.getString("formula.number") == null) {
                netSalaryLacksFormula = true;
            }
        }
        // Exactly one message is chosen: both, total only, or net only. For example, a total item
        // in a row without a formula plus a net item that has one gives the total-only message.
        if (netSalaryLacksFormula && totalSalaryLacksFormula) {
            addFatalErrorMessage(extendedDataEntity,
                String.format(ResManager.loadKDString("总薪资项目（%s）、净薪资项目（%s）未设置计算公式。", "CalRuleAuditValidator_6", HSAS_OPP_PLUGIN_MODULE),
                    totalSalaryItem.getString("name"), netSalaryItem.getString("name")));
        } else if (totalSalaryLacksFormula) {
            addFatalErrorMessage(extendedDataEntity, String
                .format(ResManager.loadKDString("总薪资项目（%s）未设置计算公式。", "CalRuleAuditValidator_3", HSAS_OPP_PLUGIN_MODULE), totalSalaryItem.getString("name")));
        } else if (netSalaryLacksFormula) {
            addFatalErrorMessage(extendedDataEntity, String
                .format(ResManager.loadKDString("净薪资项目（%s）未设置计算公式。", "CalRuleAuditValidator_4", HSAS_OPP_PLUGIN_MODULE), netSalaryItem.getString("name")));
        }
    }

    /**
     * 薪酬计算规则的插件校验
     */
    @Override
    public void validate() {
        super.validate();
        if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey()) || "audit".equals(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection)dynamicObject.get(CAL_RULE_ITEM_ENTRY);
                // 无薪酬项目分录时不做校验
                if (CollectionUtils.isEmpty(entryentityColl)) {
                    continue;
                }
                checkEntryData(dataEntity, entryentityColl, dynamicObject);
                // 校验总薪资项目、净薪资项目是否设置了计算公式
                setConfirmNoFormulaMsg(dataEntity);
            }
        }
    }

    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl, DynamicObject calRuleObj) {
        int index = 0;
        // The proration rule is read once per rule and reused for every row.
        DynamicObject prorationRule = calRuleObj.getDynamicObject("prorationrule");
        for (DynamicObject entry : entryentityColl) {
            index++;
            String datatypeNumber = entry.getString("salaryitem.datatype.number");
            boolean ispayoutitem = entry.getBoolean("ispayoutitem");
            // 分段折算校验
            if (SWCStringUtils.equals(entry.getString("isconvert"), "1") && null == prorationRule) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("第%s行分录，分段是否折算值设置为是，分段折算规则不能为空", "CalRuleSaveValidator_5", HSAS_OPP_PLUGIN_MODULE), index));
            }
            // 实发项目校验，只能将数据类型=金额的薪酬项目设置为实发项目
            if (ispayoutitem && !"1020_S".equals(datatypeNumber)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录，只可将数据类型=金额的薪酬项目设置为实发项目", "CalRuleAuditValidator_5", HSAS_OPP_PLUGIN_MODULE), index));
                return;
            }
        }
    }
}
