/*
 * Reads the must-field-map flag of each collaboration task referenced by a calculation group's
 * entries. Task ids are collected from the payrollact references, loaded in one query from
 * hsas_payrollact, and returned keyed by the id string. The map is emptied unless at least one
 * task has the flag set.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资云协作帮助类
 */
public class HSASCloudCollaHelper {

    private HSASCloudCollaHelper() {
    }

    /**
     * 核算组分录中各协作任务是否必选字段映射方案
     *
     * @param entryentities 核算组分录(payrollact)
     * @return 协作任务id - 是否必选字段映射方案；没有必选字段映射方案的任务时返回空Map
     */
    public static Map<String, Boolean> getPayRollActGrpIsMustFieldMap(DynamicObjectCollection entryentities) {
        Map<String, Boolean> isMustFieldMap = new HashMap<>(16);
        List<Long> payRollActIds = new ArrayList<>(entryentities.size());
        for (DynamicObject entryentity : entryentities) {
            DynamicObject payRollAct = entryentity.getDynamicObject("payrollact");
            // Entries without a task reference are skipped, so a collection with no references
            // returns an empty map without querying.
            if (payRollAct != null) {
                payRollActIds.add(payRollAct.getLong("id"));
            }
        }
        if (payRollActIds.isEmpty()) {
            return isMustFieldMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollact");
        DynamicObject[] payRollActs = helper.query("id,ismustfieldmap",
                new QFilter[] {new QFilter("id", "in", payRollActIds)});
        boolean hasMust = false;
        for (DynamicObject payRollAct : payRollActs) {
            boolean isMust = payRollAct.getBoolean("ismustfieldmap");
            isMustFieldMap.put(payRollAct.getString("id"), isMust);
            hasMust = hasMust || isMust;
        }
        // Example: flags {1:false, 2:false} are cleared to an empty map, while {1:false, 2:true}
        // keep both entries, so callers can read an empty map as no mandatory mapping.
        if (!hasMust) {
            isMustFieldMap.clear();
        }
        return isMustFieldMap;
    }
}
