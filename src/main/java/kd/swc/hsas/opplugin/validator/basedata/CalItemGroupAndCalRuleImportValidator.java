/*
 * Checks the entry rows of salary item group and calculation rule bills on save, submit, audit and
 * confirm-change. After the base validation, each bill's entry collection is chosen by entity key
 * and walked row by row. A row stops at its first failed check, and rows are numbered from 1 in
 * the messages. Errors are non-fatal, so every failing row in a bill is reported.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * <p>
 * Description: 薪酬项目分组和计算规则单据提交、暂存的插件校验
 * </p>
 * 
 *
 */
public class CalItemGroupAndCalRuleImportValidator extends SWCDataBaseValidator {

    /**
     * 薪酬项目分组和计算规则单据提交、暂存的插件校验
     */
    @Override
    public void validate() {
        // The base validation runs for every operation; the entry checks below run only for the
        // four listed operation keys.
        super.validate();
        // 仅在保存、提交、审核、确认变更时校验分录数据
        if (SWCStringUtils.equals("save", getOperateKey()) || SWCStringUtils.equals("submit", getOperateKey())
            || SWCStringUtils.equals("audit", getOperateKey()) || "donothing_confirmchange".equals(getOperateKey())) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 校验分录
                checkEntryData(dataEntity);
            }
        }
    }

    /**
     * 校验分录数据
     * 
     * @param dataEntity 实体数据包
     */
    private void checkEntryData(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entryentityColl = null;
        String entity = getEntityKey();
        // 判断是否是计算规则单据，如果是，获取分录的key不一样
        if (SWCStringUtils.equals(entity, "hsas_calrule") || SWCStringUtils.equals(entity, "hsas_calrulehis")) {
            entryentityColl = data.getDynamicObjectCollection("calruleitementry");
        } else {
            entryentityColl = data.getDynamicObjectCollection("entryentity");
        }
        // A missing or empty collection yields one error for the bill and skips all row checks.
        if (entryentityColl == null || entryentityColl.size() == 0) {
            addErrorMessage(dataEntity,
                ResManager.loadKDString("请填写“薪酬项目构成及计算公式”", "CalItemGroupSaveValidator_0", "swc-hsas-opplugin"));
            return;
        }
        // 用于判断薪酬项目是否重复
        Map<Long, Integer> salaryItemMap = new HashMap<>(entryentityColl.size());
        // 公式
        DynamicObject formula = null;
        // 临时的索引，获取重复项
        Integer tempIndex = null;
        int index = 0;
        // 薪酬项目
        Long salaryItemId = null;
        // 逐行校验分录
        for (DynamicObject entry : entryentityColl) {
            // The index is incremented before any check, so row numbers stay correct even when an
            // earlier row was skipped with continue.
            index++;
            // 薪酬项目
            salaryItemId = entry.getLong("salaryitem.id");
            tempIndex = salaryItemMap.get(salaryItemId);
            if (tempIndex != null) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("第%s行分录，薪酬项目与第%s行分录的薪酬项目重复",
                        "CalItemGroupAndCalRuleImportValidator_2", "swc-hsas-opplugin"), index,tempIndex));
                // A duplicate row gets no further checks, and the map keeps the first row's index,
                // so a third occurrence also points back to that first row.
                continue;
            } else {
                salaryItemMap.put(salaryItemId, index);
            }
            // 公式
            formula = entry.getDynamicObject("formula");
            // Datasource "1" requires a formula. A row with no formula and another datasource
            // passes on to the proration check.
            if (formula == null && "1".equals(entry.getString("datasource"))) {
                addErrorMessage(dataEntity, String.format(ResManager
                    .loadKDString("第%s行分录，数据来源为计算公式时，计算公式名称不能为空", "CalItemGroupSaveValidator_2", "swc-hsas-opplugin"), index));
                continue;
            }
            // 当数据来源为1时，公式不为空的情况下
            if (formula != null && "1".equals(entry.getString("datasource"))) {
                // 薪酬项目与公式中的薪酬项目不匹配
                if (!SWCStringUtils.equals(String.valueOf(salaryItemId), formula.getString("salaryitem.id"))) {
                    addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%s行分录，数据来源为计算公式时，填写的薪酬项目与计算公式基本信息中的薪酬项目不一致",
                            "CalItemGroupAndCalRuleImportValidator_0", "swc-hsas-opplugin"), index));
                    continue;
                }
            } else if (formula != null && !"1".equals(entry.getString("datasource"))) {
                addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("第%s行分录，数据来源不是计算公式时，计算公式编码或计算公式名称不能维护值", "CalItemGroupAndCalRuleImportValidator_3", "swc-hsas-opplugin"),
                    index));
                continue;
            }
            // 分母和分子不能直接被计算
            if (ProrationConstants.DENOMINATOR_SALARYITEM_ID.equals(salaryItemId)
                || ProrationConstants.NUMERATOR_SALARYITEM_ID.equals(salaryItemId)) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("第%s行分录，薪酬项目不能设置为分段折算分子或分段折算分母",
                        "CalItemGroupAndCalRuleImportValidator_4", "swc-hsas-opplugin"), index));
                continue;
            }
        }
    }
}
