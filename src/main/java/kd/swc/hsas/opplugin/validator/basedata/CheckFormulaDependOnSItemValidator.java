/*
 * Reports salary items that calculation formulas depend on but that are missing from the object
 * being saved. For each entity, CalItemGroupHelper is called twice. Results for "dependonsitem"
 * become blocking errors on the entity, and results for "dependonsitemforfunc" are gathered into a
 * confirmation text. That text is published as the option variable "confirmMsg". A single
 * uniqueCodeList is shared by all helper calls, and one query then resolves those codes to salary
 * item names for both kinds of message.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CheckFormulaDependOnSItemValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey()) ||
                "audit".equals(this.getOperateKey()) || "donothing_confirmchange".equals(this.getOperateKey())) {

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Fetched once and reused for every entity and both dependency kinds.
            final Map<String, Map<String, String>> allFormulaCacheMap = FormulaCacheUtils.getFormulaCacheMap();

            Map<String, List<String>> tempDataMap = null;

            // Both maps are keyed by the entity's "number", so two entities with the same number
            // in one batch keep only the later result.
            Map<String, Map<String, List<String>>> errorDataMap = new HashMap<>(dataEntities.length);
            Map<String, Map<String, List<String>>> confirmDataMap = new HashMap<>(dataEntities.length);

            DynamicObject calObj = null;
            int confirmSize = 0;
            // Passed to every helper call. Only its size after the loop decides whether names are
            // queried and messages built.
            List<String> uniqueCodeList = new ArrayList<>(10);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                calObj = dataEntity.getDataEntity();

                // 收集计算公式依赖但未添加的薪酬项目
                tempDataMap = CalItemGroupHelper.checkFormulaDependOnSItemIsExist(calObj,
                        allFormulaCacheMap, this.getEntityKey(), "dependonsitem", uniqueCodeList);
                if (null != tempDataMap && tempDataMap.size() > 0) {
                    errorDataMap.put(calObj.getString("number"), tempDataMap);
                }

                tempDataMap = CalItemGroupHelper.checkFormulaDependOnSItemIsExist(calObj,
                        allFormulaCacheMap, this.getEntityKey(), "dependonsitemforfunc", uniqueCodeList);

                if (null != tempDataMap && tempDataMap.size() > 0) {
                    confirmDataMap.put(calObj.getString("number"), tempDataMap);
                    // Adds up the number of keys in each confirm map across all entities, and this
                    // total is the count shown in the prompt's first line.
                    confirmSize += tempDataMap.size();
                }
            }

            // When no code was gathered, the method returns before the name query, so it adds no
            // errors and sets no confirmMsg.
            if (0 == uniqueCodeList.size()) {
                return;
            }

            // 获取薪酬项目的名称
            SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            final String fields = "name,uniquecode";
            // One IN query covers every collected code. This avoids querying once per entity.
            final QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
            final DynamicObject[] result = salaryItemHelper.query(fields, new QFilter[]{qFilter});
            Map<String, String> salaryItemMap = new HashMap<>(result.length);
            for (DynamicObject salaryItem : result) {
                salaryItemMap.put(salaryItem.getString("uniquecode"), salaryItem.getString("name"));
            }

            // 组装弹窗提醒信息
            StringBuilder confirmMsg = new StringBuilder();
            // The summary line comes first and appears only when there are confirm items, so
            // confirmMsg stays empty otherwise.
            if (confirmSize > 0) {
                confirmMsg.append(String.format(
                        ResManager.loadKDString("有%s条计算公式依赖的薪酬项目不完整，将影响计算，是否继续？", "CheckFormulaDependOnSItemValidator_1", "swc-hsas-opplugin", new Object[0]), confirmSize))
                        .append('\n');
            }

            // The second pass walks the entities in their original order and matches their results
            // by number.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                calObj = dataEntity.getDataEntity();

                tempDataMap = errorDataMap.get(calObj.getString("number"));
                if (null != tempDataMap) {
                    dealErrorData(salaryItemMap, tempDataMap, dataEntity);
                }

                tempDataMap = confirmDataMap.get(calObj.getString("number"));
                if (null != tempDataMap) {
                    buildConfirmMsg(salaryItemMap, tempDataMap, confirmMsg);
                }
            }

            // confirmMsg is set only when the text is non-empty.
            if (confirmMsg.length() > 0) {
                this.getOption().setVariableValue("confirmMsg", confirmMsg.toString());
            }
        }
    }

    /**
     * Appends one line per map key, using the key as the first %s and the joined item names as the
     * second.
     */
    private void buildConfirmMsg(Map<String, String> salaryItemMap,
            Map<String, List<String>> confirmDataMap, StringBuilder confirmMsg) {
        StringBuilder param = new StringBuilder();
        final String msg = ResManager.loadKDString("%s：计算公式使用的薪酬项目未全部添加，缺少%s", "CheckFormulaDependOnSItemValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (Map.Entry<String, List<String>> entry : confirmDataMap.entrySet()) {
            // The buffer is reused and cleared for each key, so names from one key never leak into
            // the next.
            param.setLength(0);

            for (String itemCode : entry.getValue()) {
                param.append(salaryItemMap.get(itemCode)).append('、');
            }

            // Names are joined with '、', and the substring drops the trailing separator. For
            // example, codes A and B become "nameA、nameB".
            confirmMsg.append(
                    String.format(msg, entry.getKey(), param.substring(0, param.length() - 1)))
                    .append('\n');
        }
    }

    /**
     * Uses the same formatting as buildConfirmMsg, but adds each key as a separate error on the
     * entity instead of a line of prompt text.
     */
    private void dealErrorData(Map<String, String> salaryItemMap,
            Map<String, List<String>> errorDataMap, ExtendedDataEntity dataEntity) {
        StringBuilder param = new StringBuilder();
        final String msg = ResManager.loadKDString("%s：计算公式使用的薪酬项目未全部添加，缺少%s", "CheckFormulaDependOnSItemValidator_0", "swc-hsas-opplugin", new Object[0]);
        for (Map.Entry<String, List<String>> entry : errorDataMap.entrySet()) {
            param.setLength(0);

            for (String itemCode : entry.getValue()) {
                param.append(salaryItemMap.get(itemCode)).append('、');
            }

            addErrorMessage(dataEntity,
                    String.format(msg, entry.getKey(), param.substring(0, param.length() - 1)));
        }
    }



}
