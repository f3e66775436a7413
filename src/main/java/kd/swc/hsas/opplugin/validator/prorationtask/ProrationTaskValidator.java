/*
 * Validates proration tasks for the delete and save operations. On delete it blocks tasks that
 * still have linked calculation tasks. On save it flags entities whose number repeats within the
 * batch or is already held by another stored record. Unless the save option variable is true, it
 * then checks each entity's salary file against the user's permitted orgs, admin orgs and employee
 * groups, and checks the file's person and status. Every failure is attached to its entity through
 * addErrorMessage.
 */
package kd.swc.hsas.opplugin.validator.prorationtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 分段折算任务校验器
 */
public class ProrationTaskValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // Operation keys other than delete and save pass with only the base-class checks.
        switch (operateKey) {
            case "delete":
                deleteValidator(dataEntities);
                break;
            case "save":
                importValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    private void importValidator(ExtendedDataEntity[] dataEntities) {
        Map<String, String> variables = this.getOption().getVariables();
        List<ExtendedDataEntity> existDataEntities = getExistDataByField(dataEntities, "number");
        if (existDataEntities.size() > 0) {
            for (int i = 0; i < existDataEntities.size(); i++) {
                this.addErrorMessage(existDataEntities.get(i),
                        ResManager.loadKDString("\"编码\"已存在，请修改",
                        "ProrationTaskValidator_3", "swc-hsas-opplugin"));
            }
        }
        // The duplicate-number check runs on every save. When the option variable save is "true",
        // the permission and salary-file checks below are skipped. Boolean.parseBoolean returns
        // false for null, so a missing variable keeps those checks on.
        String isSave = variables.get("save");
        if (Boolean.parseBoolean(isSave)) {
            return;
        }
        List<Long> hasPermOrgs = null;
        Set<Long> adminOrgSet = null;
        Set<Long> empgrpSet = null;
        // Super users skip the permission lookups. The three scope collections then stay null and
        // are never read for them.
        boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        if (!isSuperUser) {
            String permItemId = "4730fc9f000003ae";
            String appId = "/UHMBBGZQ65X";
            String entityNumber = "hsas_prorationtask";
            // All three lookups use the same app, entity and permission item, so a salary file
            // must fall inside the org, admin-org and employee-group scopes together.
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, entityNumber, permItemId);
            hasPermOrgs = permOrgs.getHasPermOrgs();
            adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, entityNumber, permItemId,
                    Boolean.TRUE);
            empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, entityNumber, permItemId);
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObject salaryFileObj = data.getDynamicObject("salaryfile");
            Long salaryFilePersonId = salaryFileObj.getLong("person.id");
            Long personId = data.getLong("person.id");

            if (!isSuperUser) {
                long orgId = salaryFileObj.getLong("org.id");
                String errorMsg = ResManager.loadKDString("您没有权限操作该发薪档案，请联系管理员。",
                        "ProrationTaskValidator_4", "swc-hsas-opplugin");
                // Each failed scope check reports the same message and continues to the next
                // entity. A file outside the user's permission therefore gets exactly one error
                // and skips the person and status checks.
                if (!hasPermOrgs.contains(orgId)) {
                    this.addErrorMessage(extendedDataEntity, errorMsg);
                    continue;
                }

                long adminOrgId = salaryFileObj.getLong("adminorg.id");
                if (!adminOrgSet.contains(adminOrgId)) {
                    this.addErrorMessage(extendedDataEntity, errorMsg);
                    continue;
                }

                long empGrpId = salaryFileObj.getLong("empgroup.id");
                if (!empgrpSet.contains(empGrpId)) {
                    this.addErrorMessage(extendedDataEntity, errorMsg);
                    continue;
                }
            }
            // The person check and the status check both run, so one entity can collect two errors
            // here.
            if (!SWCObjectUtils.equals(salaryFilePersonId, personId)) {
                String errorMsg = ResManager.loadKDString("发薪档案与计薪人员不匹配",
                        "ProrationTaskValidator_1", "swc-hsas-opplugin");
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
            // Only status "C" is accepted; any other value produces the not-in-effect message.
            if (!"C".equals(salaryFileObj.getString("status"))) {
                String errorMsg = ResManager.loadKDString("发薪档案不是生效状态,请修改确定后重新引入。",
                        "ProrationTaskValidator_2", "swc-hsas-opplugin");
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }

    }

    /**
     * Returns the entities whose field value clashes, first within the batch and then with stored
     * records. Example: batch numbers A, A, B, with B already stored under another id, returns
     * both A entities plus the B entity.
     */
    private List<ExtendedDataEntity> getExistDataByField(ExtendedDataEntity[] dataEntities, String fieldKey) {
        List<ExtendedDataEntity> resultEntities = new ArrayList<>(dataEntities.length);
        Map<String, List<ExtendedDataEntity>> dataMutiMap = new HashMap<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            final String keyValue = obj.getString(fieldKey);
            // Groups the batch by field value. A group larger than one is a duplicate inside the
            // batch, and every member of that group is reported.
            dataMutiMap.computeIfAbsent(keyValue, key -> new ArrayList<>(16)).add(dataEntities[i]);
        }
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : dataMutiMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                resultEntities.addAll(entry.getValue());
            }
        }
        Set<String> fieldValueSet = new HashSet<>(dataEntities.length);
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        // Stored records in status LD are ignored by the lookup.
        QFilter statusFilter = new QFilter("status", "!=", "LD");
        for (ExtendedDataEntity dataObj : dataEntities) {
            DynamicObject obj = dataObj.getDataEntity();
            String fieldValue = obj.getString(fieldKey);
            fieldValueSet.add(fieldValue);
            long id = obj.getLong("id");
            // Unsaved entities have id 0 and stay out of the exclusion set. Entities being updated
            // are excluded, so they do not clash with their own stored row.
            if (id != 0) {
                idSet.add(id);
            }
        }
        QFilter fieldFilter = new QFilter(fieldKey, "in", fieldValueSet);
        QFilter idFilter = new QFilter("id", "not in", idSet);
        fieldFilter.and(idFilter).and(statusFilter);

        // Queries the validator's entity for other records that share any of the batch's values.
        DynamicObjectCollection objColl = QueryServiceHelper.query(entityKey
                , "id," + fieldKey, new QFilter[]{fieldFilter});
        for (DynamicObject obj : objColl) {
            String keyValue = obj.getString(fieldKey);
            // A value already reported by the in-batch check is not added again. For a clash with
            // a stored record, only the first batch entity holding that value is added.
            if (!iscontains(keyValue, fieldKey, resultEntities)) {
                resultEntities.add(getExtendedDataEntityByField(keyValue, fieldKey, dataEntities));
            }
        }

        return resultEntities;
    }

    private boolean iscontains(String keyValue, String fieldKey, List<ExtendedDataEntity> resultEntities) {
        // Linear scan that counts result entities whose field value equals keyValue.
        long count = resultEntities.stream().map(e -> e.getDataEntity().getString(fieldKey))
                .filter(e -> e.equals(keyValue)).count();
        return count > 0;
    }

    /**
     * Returns the first batch entity whose field value equals keyValue, or null when none does.
     */
    private ExtendedDataEntity getExtendedDataEntityByField(String keyValue, String fieldKey
            , ExtendedDataEntity[] dataEntities) {
        ExtendedDataEntity dataEntity = null;
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            if (obj.getString(fieldKey).equals(keyValue)) {
                dataEntity = dataEntities[i];
                break;
            }
        }
        return dataEntity;
    }

    private void deleteValidator(ExtendedDataEntity[] dataEntities) {
        DynamicObject data = null;
        // Each primary key is kept for the query and also mapped, as a string, to its entity, so
        // that query rows can be matched back to the entity they came from.
        List<Long> list = new ArrayList<>(dataEntities.length);
        Map<String, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            data = extendedDataEntity.getDataEntity();
            Long id = (Long) data.getPkValue();
            list.add(id);
            map.put(String.valueOf(id), extendedDataEntity);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationtask");
        QFilter filter = new QFilter("id", "in", list);
        String selectProperties = "id,caltask";
        // Loads each task's caltask collection. A non-empty collection means linked calculation
        // tasks exist, and that task gets the error.
        DynamicObject[] prorationTaskObjs = helper.query(selectProperties, new QFilter[]{filter});
        for (DynamicObject prorationTaskObj : prorationTaskObjs) {
            DynamicObjectCollection calTaskObjs = (DynamicObjectCollection) prorationTaskObj.get("caltask");
            if (calTaskObjs.size() > 0) {
                String errorMsg = ResManager.loadKDString("存在关联的核算任务无法删除",
                        "ProrationTaskValidator_0", "swc-hsas-opplugin");
                // The row's id is read as a string to match the map keys built with
                // String.valueOf.
                this.addErrorMessage(map.get(prorationTaskObj.getString("id")), errorMsg);
            }
        }
    }
}
