/*
 * Static helpers for pay-agency bills. One queries organisations by ID and returns only id and
 * name. One builds a default bill name from the organisation name, a localised label and the bill
 * number. One converts JSON to an object through Jackson.
 */
package kd.swc.hsas.business.agencypay;

import java.io.IOException;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单辅助方法
 */
public class AgencyPayHelper {

    private AgencyPayHelper() {
    }

    /**
     * 按ID查询组织(id,name)
     *
     * @param orgIds 组织ID
     * @return DynamicObject[]
     */
    public static DynamicObject[] queyOrgByIds(Set<Long> orgIds) {
        // Only id and name are loaded, and an ID with no matching organisation is simply absent
        // from the result.
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("bos_org");
        return orgHelper.query("id,name", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /**
     * 默认代发单名称：组织名称+代发单+单据编号
     *
     * @param billNo 单据编号
     * @param orgName 组织名称
     * @return String
     */
    public static String createDefaultBillName(String billNo, String orgName) {
        // The localised label sits between the organisation name and the bill number, so org "HQ"
        // and bill "001" give "HQ", then the label, then "001".
        return orgName + ResManager.loadKDString("代发单", "AgencyPayHelper_0", "swc-hsas-business") + billNo;
    }

    /**
     * JSON字符串转为对象
     *
     * @param json JSON字符串
     * @param clazz 目标类型
     * @return Object
     */
    public static Object jsonToObject(String json, Class<?> clazz) {
        try {
            return new ObjectMapper().readValue(json, clazz);
        } catch (IOException e) {
            // A Jackson parse or mapping failure is an IOException, and it is rethrown as an
            // unchecked IllegalArgumentException so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }
}
