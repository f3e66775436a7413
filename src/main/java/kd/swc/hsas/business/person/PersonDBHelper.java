/*
 * Collects, for a set of payroll persons, the ids of the person rows and of the related page rows
 * that are audited with them, using one query per entity. Results are keyed by entity name, and
 * hsas_person is always present.
 */
package kd.swc.hsas.business.person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员及其相关页签数据查询
 */
public class PersonDBHelper {

    /**
     * A stateless singleton, reached through getInstance.
     */
    private static final PersonDBHelper INSTANCE = new PersonDBHelper();

    /**
     * 随人员一起审核的相关页签（银行卡的状态表示启用/放弃，不随人员审核）
     */
    private static final String[] PERSON_RELATED_PAGES = {"hsas_personalinfo", "hsas_empposinfo", "hsas_empposinfoent",
        "hsas_perprotitle", "hsas_perocpqual", "hsas_perpractqual"};

    private PersonDBHelper() {
    }

    public static PersonDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 查询人员及其相关页签的数据id
     *
     * @param personIds 人员id
     * @return 实体标识 -> 数据id，包含hsas_person本身
     */
    public Map<String, List<Long>> queryRelatedPersonDataByPersonIds(List<Long> personIds) {
        Map<String, List<Long>> result = new HashMap<>(16);
        // The person entity is matched on id and each related page on person.id, so every key maps
        // to a list that may be empty.
        result.put("hsas_person", queryIds("hsas_person", new QFilter("id", "in", personIds)));
        for (String entityId : PERSON_RELATED_PAGES) {
            result.put(entityId, queryIds(entityId, new QFilter("person.id", "in", personIds)));
        }
        return result;
    }

    private List<Long> queryIds(String entityId, QFilter qFilter) {
        // Only the id field is loaded for each matching row.
        DynamicObject[] dyobjs = new SWCDataServiceHelper(entityId).query("id", new QFilter[] {qFilter});
        List<Long> ids = new ArrayList<>(dyobjs.length);
        for (DynamicObject dyobj : dyobjs) {
            ids.add(dyobj.getLong("id"));
        }
        return ids;
    }
}
