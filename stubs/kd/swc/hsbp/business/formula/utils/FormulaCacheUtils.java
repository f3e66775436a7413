/*
 * Replacement of the SWC base library's formula cache: for each formula base id, the dependency fields of its formula
 * (dependonfunc, dependonsitem, dependonbitem, dependonsitemforfunc: comma-separated codes). It is kept in the
 * stand-in's application cache (region "swc_formula", key "formulaCacheMap") and filled from hsas_formula on first use.
 */
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class FormulaCacheUtils {

    /** Operation type of putFormulaDataToCacheMap: the formulas were deleted. */
    public static final int OP_DELETE = 2;

    private static final String CACHE_KEY = "formulaCacheMap";

    private static final String[] DEPEND_FIELDS = {"dependonfunc", "dependonsitem", "dependonbitem", "dependonsitemforfunc"};

    private FormulaCacheUtils() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getFormulaCacheMap() {
        ISWCAppCache cache = SWCAppCache.get("swc_formula");
        Map<String, Map<String, String>> cacheMap = cache.get(CACHE_KEY, Map.class);
        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
            for (DynamicObject formula : EntityStore.load("hsas_formula", null, null, 0)) {
                cacheMap.put(formula.getString("formulabase.id"), dependData(formula));
            }
            cache.put(CACHE_KEY, cacheMap);
        }
        return cacheMap;
    }

    /** Brings the cache in line with the formulas: opType 2 removes them, any other type adds or replaces them. */
    public static void putFormulaDataToCacheMap(DynamicObject[] formulas, int opType) {
        Map<String, Map<String, String>> cacheMap = getFormulaCacheMap();
        for (DynamicObject formula : formulas) {
            String key = formula.getString("formulabase.id");
            if (opType == OP_DELETE) {
                cacheMap.remove(key);
            } else {
                cacheMap.put(key, dependData(formula));
            }
        }
        SWCAppCache.get("swc_formula").put(CACHE_KEY, cacheMap);
    }

    private static Map<String, String> dependData(DynamicObject formula) {
        Map<String, String> data = new HashMap<>(DEPEND_FIELDS.length);
        for (String field : DEPEND_FIELDS) {
            data.put(field, formula.getString(field));
        }
        return data;
    }
}
