/*
 * Checks employee position records when they are saved. Each row first gets local checks: position
 * or job must be filled, the labor relation status must belong to the chosen type, and a filled
 * job needs a scheme, which in turn needs a business unit. Job-level and job-grade values are then
 * gathered into shared lists and a grouping map while the rows are scanned. After the loop, these
 * are sent in batches to a remote service, whose errors are put back onto the rows that sent each
 * value. The "first" option skips only the local checks, and the "cloudcolla" option skips the
 * whole service path.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 职位体系信息保存时校验
 *
 */
public class EmpPosInfoEntSaveValidator extends AbstractValidator {
    /**
     * 校验逻辑
     */
    @Override
    public void validate() {
        // Only these three operation keys run any checks; any other key returns with no errors
        // added.
        switch (getOperateKey()) {
            case "saveafteraudit":
            case "empposinfosave":
            case "save":
                empPosInfoEntSaveValidate();
                break;
            default:

        }
    }

    private void empPosInfoEntSaveValidate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // 记录职位与职等、职级关联校验的数据(职位进行分组，方便调服务)
        Map<String, List<ExtendedDataEntity>> jobAndDataEntityRel = new HashMap<>();
        List<Map<String, String>> jobAndJobLevelPkRels = new ArrayList<>();// 职位与职级关联
        List<Map<String, String>> jobAndJobGradePkRels = new ArrayList<>();// 职位与职等关联
        /** 当前是否是云协同保存 */
        boolean isCloudColla = getOption().containsVariable("cloudcolla");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 带first参数时，不校验以下内容
            if (!getOption().containsVariable("first")) {
                // 岗位与职位至少填写一项，校验
                validatePositionAndJob(extendedDataEntity, dataEntity);
                // 用工关系状态是用工关系类型的下级
                validateLaborRelTypeAndStatus(extendedDataEntity, dataEntity);
                // 【职位体系方案】字段不存在,【职位】字段无法进行校验.
                validateJobScmAndJob(extendedDataEntity, dataEntity);
                // 【职位体系所属的业务单元】字段不存在,【职位体系方案】无法进行校验.
                validateOrgAndJobScm(extendedDataEntity, dataEntity);
            }
            // 非云协同保存时，将校验数据组装，之后批量调服务校验
            if (!isCloudColla) {
                // This runs even when "first" is set, so a first save still gets its level and
                // grade values checked by the service.
                validateJobScmJobJobGradeJobLevelAndAssembleValidateData(dataEntity, extendedDataEntity, jobAndDataEntityRel,
                        jobAndJobLevelPkRels, jobAndJobGradePkRels);
            }
        }
        // The service is called once per property and round, and only when some row filled that
        // property. A job with several different values of it in the batch needs one round per
        // value. Rows without a scheme or job never reach these maps.
        if (!isCloudColla) {
            for (Map<String, String> jobAndJobLevelPkRel : jobAndJobLevelPkRels) {
                validateJobProp("joblevel", jobAndJobLevelPkRel, jobAndDataEntityRel);
            }
            for (Map<String, String> jobAndJobGradePkRel : jobAndJobGradePkRels) {
                validateJobProp("jobgrade", jobAndJobGradePkRel, jobAndDataEntityRel);
            }
        }
    }

    private void validateOrgAndJobScm(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Object orgObj = dataEntity.get("org");
        Object jobScmObj = dataEntity.get("jobscm");
        // A row with neither scheme nor unit passes; the unit is only required once a scheme is
        // filled.
        if (null != jobScmObj && null == orgObj) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "职位体系所属业务单元不存在, 职位体系方案无法进行校验, 请填写职位体系所属业务单元", "EmpPosInfoEntSaveValidator_0",
                    "swc-hsas-opplugin"));
        }
    }

    private void validateJobScmAndJob(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Object jobScmObj = dataEntity.get("jobscm");
        Object jobObj = dataEntity.get("job");
        // Likewise, a missing scheme is only an error when a job is filled, so an empty row
        // passes.
        if (null != jobObj && null == jobScmObj) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("职位体系方案不存在, 职位无法进行校验, 请填写职位体系方案",
                            "EmpPosInfoEntSaveValidator_1", "swc-hsas-opplugin"));
        }
    }

    private void validateLaborRelTypeAndStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Object laborRelTypeObj = dataEntity.get("laborreltype");
        Object laborRelStatusObj = dataEntity.get("laborrelstatus");
        // If either value is absent or not a loaded object, the pair is not compared and no error
        // is raised.
        if (null != laborRelTypeObj && laborRelTypeObj instanceof DynamicObject && null != laborRelStatusObj
                && laborRelStatusObj instanceof DynamicObject) {
            DynamicObject laborRelTypeDyobj = (DynamicObject)laborRelTypeObj;
            DynamicObject laborRelStatusDyobj = (DynamicObject)laborRelStatusObj;
            // The status's own type reference must match the chosen type's id; a status taken from
            // a different type gives one error for the row.
            if (!SWCStringUtils.equals(laborRelStatusDyobj.getString("laborreltype.id"),
                laborRelTypeDyobj.getString("id"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("用工关系状态不属于该用工关系类型",
                                "EmpPosInfoEntSaveValidator_2", "swc-hsas-opplugin"));
            }
        }
    }

    private void validateJobScmJobJobGradeJobLevelAndAssembleValidateData(DynamicObject dataEntity,
        ExtendedDataEntity extendedDataEntity, Map<String, List<ExtendedDataEntity>> jobAndDataEntityRel,
        List<Map<String, String>> jobAndJobLevelPkRels, List<Map<String, String>> jobAndJobGradePkRels) {
        // A null id stands for an unfilled field throughout this method.
        String jobScmId = dataEntity.getString("jobscm.id");
        String jobId = dataEntity.getString("job.id");
        String jobLevelId = dataEntity.getString("joblevel.id");
        String jobGradeId = dataEntity.getString("jobgrade.id");
        // 【职位体系方案】不存在时，职位、职等、职级无法进行校验，直接跳过
        if (null == jobScmId) {
            // Without a scheme, the row is neither checked further nor recorded for the service.
            return;
        }
        // 【职位】不存在时，填写了职级或职等则报错
        if (null == jobId) {
            if (null != jobLevelId) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("职位不存在, 职级无法进行校验, 请填写职位", "EmpPosInfoEntSaveValidator_4", "swc-hsas-opplugin"));
            }
            if (null != jobGradeId) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("职位不存在, 职等无法进行校验, 请填写职位", "EmpPosInfoEntSaveValidator_5", "swc-hsas-opplugin"));
            }
            // Rows without a job add no entries to the service lists or the grouping map.
            return;
        }
        String jobScmIdFromJob = dataEntity.getString("job.jobscm.id");
        // A mismatch adds an error but does not stop the row; its level and grade are still
        // recorded, so the service may add more messages.
        if (!SWCStringUtils.equals(jobScmIdFromJob, jobScmId)) {
            addErrorMessage(extendedDataEntity, ResManager
                .loadKDString("该职位体系与职位对应的职级方案不一致, 请修改", "EmpPosInfoEntSaveValidator_3", "swc-hsas-opplugin"));
        }
        if (null != jobLevelId) {
            // A service map holds one level per job, so a further level of the same job goes to the
            // next round. The row is recorded under its property, job and level.
            putJobPropPkRel(jobAndJobLevelPkRels, jobId, jobLevelId); // 记录校验关系与数据
            addExtendedDataEntityIntoDataEntityRelList(jobAndDataEntityRel, "joblevel" + jobId + "_" + jobLevelId, extendedDataEntity);
        }
        if (null != jobGradeId) {
            putJobPropPkRel(jobAndJobGradePkRels, jobId, jobGradeId);
            addExtendedDataEntityIntoDataEntityRelList(jobAndDataEntityRel, "jobgrade" + jobId + "_" + jobGradeId, extendedDataEntity);
        }
    }

    /**
     * Adds a job's value to the first round map that has no value for that job or already holds
     * this value, and otherwise opens a new round. Example: job J with level L1 creates map0
     * {J:L1}. Then J with L2 finds L1 in map0 and gets a new map1 {J:L2}. Another J with L1
     * returns at map0. A job K then lands in map0, since putIfAbsent stores it there.
     */
    private void putJobPropPkRel(List<Map<String, String>> jobAndJobPropPkRels, String jobId, String jobPropId) {
        for (Map<String, String> jobAndJobPropPkRel : jobAndJobPropPkRels) {
            String recordedJobPropId = jobAndJobPropPkRel.putIfAbsent(jobId, jobPropId);
            if (null == recordedJobPropId || recordedJobPropId.equals(jobPropId)) {
                return;
            }
        }
        Map<String, String> jobAndJobPropPkRel = new HashMap<>();
        jobAndJobPropPkRel.put(jobId, jobPropId);
        jobAndJobPropPkRels.add(jobAndJobPropPkRel);
    }

    private void addExtendedDataEntityIntoDataEntityRelList(Map<String, List<ExtendedDataEntity>> jobAndDataEntityRel,
            String relKey, ExtendedDataEntity extendedDataEntity) {
        // Groups rows by property, job and value so a service error for a job can be placed on
        // each row that sent that value.
        List<ExtendedDataEntity> extendedDataEntityList = jobAndDataEntityRel.get(relKey);
        // The first row for a key creates its list; later rows with the same property, job and
        // value join that list.
        if (null == extendedDataEntityList) {
            extendedDataEntityList = new ArrayList<>();
            extendedDataEntityList.add(extendedDataEntity);
            jobAndDataEntityRel.put(relKey, extendedDataEntityList);
        } else {
            extendedDataEntityList.add(extendedDataEntity);
        }
    }

    private void validatePositionAndJob(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Object position = dataEntity.get("position");
        if (null == position) {
            // When the row itself has no position, the fallback field depends on the entity: the
            // "hsas_empposinfoent" entity reads it through empposinfo, and any other entity reads
            // it through empposorgrel.
            if (SWCStringUtils.equals(getEntityKey(), "hsas_empposinfoent")) {
                position = dataEntity.get("empposinfo.position");
            }
            else {
                position = dataEntity.get("empposorgrel.position");
            }
        }
        Object job = dataEntity.get("job");
        if (null == position && null == job) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("岗位或职位至少需要填写一项", "EmpPosInfoEntSaveValidator_6", "swc-hsas-opplugin"));
        }
    }

    private void validateJobProp(String jobProp, Map<String, String> jobAndJobPropPkRel, Map<String, List<ExtendedDataEntity>> jobAndDataEntityRel) {
        // One remote call checks one round map. The result maps each failing job id to its
        // message, and jobs missing from the result passed.
        Map<String, String> errors =
                (Map<String, String>)SWCMServiceUtils.invokeODCService("hjms", "IHJMSService",
                        "validateJobPropIfWhitinJobAndJobScm", new Object[] {jobProp, jobAndJobPropPkRel});
        // Every row that sent the returned job's value of this property gets the message.
        errors.forEach((jobId, errorMsg) -> traverseAndShowError(
                jobAndDataEntityRel.get(jobProp + jobId + "_" + jobAndJobPropPkRel.get(jobId)), errorMsg));
    }

    private void traverseAndShowError(List<ExtendedDataEntity> extendedDataEntityList, String errorMsg) {
        // A job id returned with no recorded rows, for example one not sent in this round's map,
        // yields a null list and is skipped.
        if (null != extendedDataEntityList && !extendedDataEntityList.isEmpty()) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
                addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
