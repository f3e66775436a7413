/*
 * Shared helpers for payroll persons: ids from operation transaction arguments, a bulk
 * single-field update across entities, a part-time assignment check, and a minimum age check.
 * personListOperation takes the same entity-to-ids map shape that
 * PersonDBHelper.queryRelatedPersonDataByPersonIds returns, so the two can be chained.
 */
package kd.swc.hsas.business.person;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员公共方法
 */
public class PersonHelper {

    /**
     * 计薪人员的最小年龄
     */
    private static final int MIN_AGE = 16;

    private PersonHelper() {
    }

    /**
     * 事务开始时通过校验的人员id
     */
    public static List<Long> getSuccessPkIds(BeginOperationTransactionArgs e) {
        // Both overloads read the ids of the transaction's data entities through getPkIds.
        return getPkIds(e.getDataEntities());
    }

    /**
     * 事务结束时操作成功的人员id
     */
    public static List<Long> getSuccessPkIds(EndOperationTransactionArgs e) {
        return getPkIds(e.getDataEntities());
    }

    private static List<Long> getPkIds(DynamicObject[] dataEntities) {
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIds.add(dataEntity.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 按实体批量将字段更新为指定值
     *
     * @param entityIds 实体标识 -> 数据id
     * @param field 字段
     * @param value 值
     */
    public static void personListOperation(Map<String, List<Long>> entityIds, String field, String value) {
        for (Map.Entry<String, List<Long>> entityIdsEntry : entityIds.entrySet()) {
            // Entities with a null or empty id list are skipped, so no in-query runs without ids.
            if (entityIdsEntry.getValue() == null || entityIdsEntry.getValue().isEmpty()) {
                continue;
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityIdsEntry.getKey());
            DynamicObject[] dyobjs = serviceHelper.query(field, new QFilter[] {new QFilter("id", "in", entityIdsEntry.getValue())});
            for (DynamicObject dyobj : dyobjs) {
                // Every listed entity must have this field; the same string value is set on each
                // loaded row, and each entity is written in one update.
                dyobj.set(field, value);
            }
            serviceHelper.update(dyobjs);
        }
    }

    /**
     * 人员是否存在兼职（非主任职的任职）
     */
    public static boolean existPartTimeJob(String personId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        // personId must parse as a long.
        QFilter qFilter = new QFilter("person.id", "=", Long.valueOf(personId));
        // Any assignment whose isprimary flag is false counts as part-time.
        qFilter.and(new QFilter("isprimary", "=", false));
        return serviceHelper.isExists(new QFilter[] {qFilter});
    }

    /**
     * 年龄必须大于16岁：当天须晚于16周岁生日
     */
    public static boolean isAgeValidatePass(Date birthday) {
        // The birthday instant is converted to a calendar date in the server's default time zone
        // before comparing.
        LocalDate birthDate = Instant.ofEpochMilli(birthday.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        // The comparison is strict: someone whose 16th birthday is today fails, and passes from
        // tomorrow.
        return LocalDate.now().isAfter(birthDate.plusYears(MIN_AGE));
    }
}
