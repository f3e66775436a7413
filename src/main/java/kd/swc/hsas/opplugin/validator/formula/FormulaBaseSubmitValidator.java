/*
 * Before submit, loads the formula record of each formula base being submitted in one "in" query
 * and maps it by base id. A base with no formula, or with a formula whose originalexp is empty, is
 * reported as having no content. A base whose formula has content but is still flagged as a draft
 * is reported as a draft.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 公式基础信息校验器（提交操作）
 */
public class FormulaBaseSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 公式基础信息ID
        List<Long> formulaBaseIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The bill primary key is cast to Long, so the entity's key is expected to be a Long.
            formulaBaseIdList.add((Long) dataEntity.getBillPkId());
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");

        QFilter[] filters = {new QFilter("formulabase", "in", formulaBaseIdList)};
        DynamicObject[] result = formulaHelper.query("isdraft,formulabase,originalexp", filters);
        // 存放所有公式基础信息ID对应的公式信息
        Map<Long, DynamicObject> formulaMap = new HashMap<>(formulaBaseIdList.size());
        if (result != null && result.length > 0) {
            for (DynamicObject formula : result) {
                // If several formulas point at one base, only the last one returned stays in the
                // map.
                formulaMap.put(formula.getLong("formulabase.id"), formula);
            }
        }

        DynamicObject formulaTemp = null;
        DynamicObject formulaBaseTemp = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The lookup uses the bill primary key, which matches the map's Long keys only when
            // that key is a Long.
            formulaTemp = formulaMap.get(dataEntity.getBillPkId());
            formulaBaseTemp = dataEntity.getDataEntity();
            // An empty expression counts the same as a missing formula and falls to the "no
            // content" message, not the draft check.
            if (formulaTemp != null && !SWCStringUtils.isEmpty(formulaTemp.getString("originalexp"))) {
                // 当前公式信息的状态为草稿
                if (formulaTemp.getBoolean("isdraft")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("公式“%s”配置的公式内容状态为草稿",
                        "FormulaBaseSubmitValidator_1", "swc-hsas-opplugin", new Object[] {}), formulaBaseTemp.getString("name")));
                }
            } else {
                // 没有配置公式内容
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("公式“%s”没有配置公式内容",
                    "FormulaBaseSubmitValidator_0", "swc-hsas-opplugin", new Object[] {}), formulaBaseTemp.getString("name")));
            }
        }
    }

}
