/*
 * Checks that every salary item a formula depends on is itself present in the same object's
 * entries. It first gathers the unique codes already in the entries. Then, for each entry with a
 * formula, it looks up that formula's cached dependency list for the requested type and reports
 * the codes not found. Results are keyed by formula name, and every missing code is also collected
 * once into the caller's list.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪酬项目分组、计算规则的公式依赖校验
 */
public class CalItemGroupHelper {

    /**
     * 找出分录中计算公式依赖、但分录中未添加的薪酬项目
     *
     * @param calObj 薪酬项目分组或计算规则
     * @param formulaCacheMap 公式缓存：计算公式id -> (依赖类型 -> 逗号分隔的薪酬项目唯一编码)
     * @param entityKey 单据标识，计算规则的分录为calruleitementry，其余为entryentity
     * @param dependKey 依赖类型，如dependonsitem、dependonsitemforfunc
     * @param uniqueCodeList 收集缺少的薪酬项目唯一编码（不重复）
     * @return 计算公式名称 -> 缺少的薪酬项目唯一编码；无缺少时为空
     */
    public static Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject calObj,
            Map<String, Map<String, String>> formulaCacheMap, String entityKey, String dependKey,
            List<String> uniqueCodeList) {
        Map<String, List<String>> result = new LinkedHashMap<>(16);
        DynamicObjectCollection entryColl;
        // entityKey is compared with the calculation-rule entity names: only those two read
        // calruleitementry, and any other value reads entryentity.
        if (SWCStringUtils.equals(entityKey, "hsas_calrule") || SWCStringUtils.equals(entityKey, "hsas_calrulehis")) {
            entryColl = calObj.getDynamicObjectCollection("calruleitementry");
        } else {
            entryColl = calObj.getDynamicObjectCollection("entryentity");
        }
        // Missing entries or a missing cache give an empty map rather than null.
        if (entryColl == null || entryColl.isEmpty() || formulaCacheMap == null) {
            return result;
        }
        // 分录中已添加的薪酬项目
        Set<String> existCodes = new HashSet<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            String uniqueCode = entry.getString("salaryitem.uniquecode");
            if (SWCStringUtils.isNotEmpty(uniqueCode)) {
                existCodes.add(uniqueCode);
            }
        }
        for (DynamicObject entry : entryColl) {
            DynamicObject formula = entry.getDynamicObject("formula");
            if (formula == null) {
                continue;
            }
            // Formulas absent from the cache, or with no codes for this type, are skipped rather
            // than reported.
            Map<String, String> formulaCache = formulaCacheMap.get(formula.getString("id"));
            if (formulaCache == null || SWCStringUtils.isEmpty(formulaCache.get(dependKey))) {
                continue;
            }
            List<String> lackCodes = new ArrayList<>(10);
            // Dependencies are a comma-separated list, so "A, B,,C" with A present yields B and C,
            // because blank items are dropped after trimming.
            for (String code : formulaCache.get(dependKey).split(",")) {
                code = code.trim();
                // A code listed twice in one formula is reported only once for that formula.
                if (code.isEmpty() || existCodes.contains(code) || lackCodes.contains(code)) {
                    continue;
                }
                lackCodes.add(code);
                // The shared list spans all formulas, so a code missing from two formulas appears
                // once here but under both names in the result.
                if (!uniqueCodeList.contains(code)) {
                    uniqueCodeList.add(code);
                }
            }
            // Two formulas with the same name share a key, and the later list replaces the earlier
            // one.
            if (!lackCodes.isEmpty()) {
                result.put(formula.getString("name"), lackCodes);
            }
        }
        return result;
    }
}
