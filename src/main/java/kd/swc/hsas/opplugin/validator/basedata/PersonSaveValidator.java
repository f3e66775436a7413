/*
 * Checks person records before save, with the path chosen by operation options. With the
 * normalsave option, it only compares each row's phone, email and credential number against the
 * platform person directory, and rejects rows whose match carries a different employee number.
 * Otherwise it checks each row's credential number and birthday. It runs the same directory
 * comparison only when no row has an id yet, and then checks employee numbers against stored
 * hsas_person rows, in an import form or a plain save form. Every failure is added as a fatal
 * error on the row concerned.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPersonServiceHelper;
import kd.swc.hsbp.common.util.SWCFormatUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * 保存校验器
 *
 */

public class PersonSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // The option only has to be present; its value is never read. When it is present, the
        // credential, birthday and employee-number checks below are all skipped.
        boolean isNormalSave = this.getOption().containsVariable("normalsave");
        // 1.1 单条数据保存时, 校验重复.
        if (isNormalSave) {
            validatePersonInfoMutex(extendedDataEntities);
        } else {
            List<String> personIds = new ArrayList<>(10);
            List<String> empNumbers = new ArrayList<>(10);
            // Any row carrying a real id clears this flag, so a batch that mixes new and existing
            // rows skips the directory comparison entirely. Ids that are empty or the string "0"
            // count as new rows.
            boolean needSaveValidate = true;
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String personId = dataEntity.getString("id");
                if (!SWCStringUtils.isEmpty(personId) && !SWCStringUtils.equals(personId, "0")) {
                    needSaveValidate = false;
                    personIds.add(personId);
                }
                // 1.2 校验证件号码
                this.validateCredentialStuff(extendedDataEntity, dataEntity);
                // 1.3 校验出生日期
                this.validateBirthDay(extendedDataEntity, dataEntity);
                // Collected for every row, including rows with an id, so the list passed on holds
                // one entry per row in batch order.
                empNumbers.add(dataEntity.getString("empnumber"));
            }
            // 1.4 如果非单条数据保存时, 校验重复
            if (needSaveValidate) {
                this.validateSyncPerson(extendedDataEntities, empNumbers);
            }
            // 2.1 批量导入时, 仅校验工号重复.
            boolean isImportValidate = this.getOption().containsVariable("import");
            if (isImportValidate) {
                // Import mode accepts a stored match that has the same id as the row, so
                // re-importing an existing person does not fail. The plain save path instead
                // leaves known ids out of the query.
                this.validateImportDuplicateEmpNumber(extendedDataEntities, empNumbers);
            } else {
                // 3.1 批量保存时, 仅校验工号重复.
                this.validateNormalDuplicateEmpNumber(extendedDataEntities, empNumbers, personIds);
            }
        }
    }

    /**
     * 校验 员工编码重复 仅保持人员时使用
     *
     * @param extendedDataEntities ExtendedDataEntity[]
     * @param empNumbers List<String>
     * @param personIds List<String>
     */
    private void validateNormalDuplicateEmpNumber(ExtendedDataEntity[] extendedDataEntities, List<String> empNumbers,
                                                  List<String> personIds) {
        // Queries stored persons whose number appears in the batch, leaving out the ids of rows
        // being edited so that a row never collides with its own stored copy. Any number still
        // found belongs to another person, and the row fails. Only stored rows are compared; two
        // new rows in one batch with the same number are not compared with each other here.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter qFilter = new QFilter("empnumber", "in", empNumbers);
        qFilter.and(new QFilter("id", "not in", personIds));
        DynamicObject[] personDyobjs = serviceHelper.query("id, empnumber", new QFilter[] {qFilter});
        Map<String, String> existEmpnumbersAndPkId = new HashMap<>(16);
        for (DynamicObject personDyobj : personDyobjs) {
            // Several stored persons with one number collapse to the last id read; only the
            // presence of a number is tested below.
            existEmpnumbersAndPkId.put(personDyobj.getString("empnumber"), personDyobj.getString("id"));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 如果已经存在, 则需要提标记保存错误
            String existPkId = existEmpnumbersAndPkId.get(dataEntity.getString("empnumber"));
            if (!SWCStringUtils.isEmpty(existPkId)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("人员编号已存在，请修改", "PersonSaveValidator_0", "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * 校验 批量导入重复
     * @param extendedDataEntities ExtendedDataEntity[]
     * @param empNumbers List<String>
     */
    private void validateImportDuplicateEmpNumber(ExtendedDataEntity[] extendedDataEntities, List<String> empNumbers) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter qFilter = new QFilter("empnumber", "in", empNumbers);
        DynamicObject[] personDyobjs = serviceHelper.query("id, empnumber", new QFilter[] {qFilter});
        Map<String, String> existEmpnumbersAndPkId = new HashMap<>(16);
        for (DynamicObject personDyobj : personDyobjs) {
            existEmpnumbersAndPkId.put(personDyobj.getString("empnumber"), personDyobj.getString("id"));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 如果已经存在, 且非其自身, 则需要提标记保存错误
            String existPkId = existEmpnumbersAndPkId.get(dataEntity.getString("empnumber"));
            // Example: a row with id 100 and number E01 passes when E01 is stored under id 100,
            // and fails when it is stored under id 200. Because the map keeps one id per number,
            // if E01 were stored under both ids, the outcome depends on which one was read last.
            if (!SWCStringUtils.isEmpty(existPkId) && !SWCStringUtils.equals(existPkId, dataEntity.getString("id"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("人员编号已存在，请修改", "PersonSaveValidator_0", "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * 身份证号码校验
     * @param extendedDataEntity ExtendedDataEntity
     * @param dataEntity DynamicObject
     */
    private void validateCredentialStuff(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Object credentialsTypeObj = dataEntity.get("credentialstype");
        if (null != credentialsTypeObj) {
            String credentialsTypeId = null;
            String credentialsNumber = dataEntity.getString("credentialsnumber");
            // The credential type may arrive as a loaded reference object or as its raw key value.
            // Both are reduced to an id string for the format check.
            if (credentialsTypeObj instanceof DynamicObject) {
                DynamicObject credentialsTypeDyobj = dataEntity.getDynamicObject("credentialstype");
                credentialsTypeId = credentialsTypeDyobj.getString("id");
            } else {
                credentialsTypeId = String.valueOf(credentialsTypeObj);
            }
            // Rows missing either the type or the number are not checked. A non-empty result from
            // certfTypeCheck is treated as the error text and shown as given.
            if (!SWCStringUtils.isEmpty(credentialsTypeId) && !SWCStringUtils.isEmpty(credentialsNumber)) {
                String errorMsg = SWCFormatUtils.certfTypeCheck(credentialsTypeId, credentialsNumber);
                if (!SWCStringUtils.isEmpty(errorMsg)) {
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 出生日期校验
     * @param extendedDataEntity ExtendedDataEntity
     * @param dataEntity DynamicObject
     */
    private void validateBirthDay(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Date birthday = dataEntity.getDate("birthday");
        // A missing birthday is accepted. The age rule itself is decided by
        // PersonHelper.isAgeValidatePass, and a failure adds the age message.
        if (null != birthday) {
            boolean isPass = PersonHelper.isAgeValidatePass(birthday);
            if (!isPass) {
                this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("计薪人员的年龄必须大于16岁", "PersonSaveValidator_1", "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * 同步员工, 办公员工取值, 与现有人员库冲突校验
     *
     * @param extendedDataEntities ExtendedDataEntity[]
     * @param empNumbers List<String>
     */
    private void validateSyncPerson(ExtendedDataEntity[] extendedDataEntities, List<String> empNumbers) {
        // 1.1 过滤已存在的人员
        List<String> copyEmpNumbers = new ArrayList<>(10);
        // Copied because filterUnvalidatePerson removes entries from the list it is given, and the
        // caller still needs the full list for the employee-number checks that follow.
        copyEmpNumbers.addAll(empNumbers);
        // What remains are the numbers the user lookup did not report, and only rows with those
        // numbers are compared below. List.remove drops one occurrence per returned entry. So with
        // E01 twice in the batch and one E01 entry returned, one E01 stays, and both E01 rows are
        // then selected by contains.
        List<String> filterEmpNumbers = this.filterUnvalidatePerson(copyEmpNumbers);
        // 1.2 全部存在, 不再需要校验
        if (!filterEmpNumbers.isEmpty()) {
            // 2.1 获取需要校验的数据
            List<String> phones = new ArrayList<>(10);
            List<String> emails = new ArrayList<>(10);
            List<String> creadentailsNumbers = new ArrayList<>(10);
            List<ExtendedDataEntity> validateExtendedDataEntities = new ArrayList<>(10);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                if (filterEmpNumbers.contains(dataEntity.getString("empnumber"))) {
                    String phone = dataEntity.getString("phone");
                    if (!SWCStringUtils.isEmpty(phone)) {
                        phones.add(dataEntity.getString("phone"));
                    }
                    String email = dataEntity.getString("peremail");
                    if (!SWCStringUtils.isEmpty(email)) {
                        emails.add(dataEntity.getString("peremail"));
                    }
                    String idCard = dataEntity.getString("credentialsnumber");
                    if (!SWCStringUtils.isEmpty(idCard)) {
                        creadentailsNumbers.add(dataEntity.getString("credentialsnumber"));
                    }
                    validateExtendedDataEntities.add(extendedDataEntity);
                }
            }
            // 2.2 根据电话、邮箱、身份证件号码从云人员库中查询人员
            Map<String, String> phoneRelMap =
                SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(phones, "phone");
            Map<String, String> emailRelMap =
                SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(emails, "email");
            Map<String, String> idCardRelMap =
                SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(creadentailsNumbers, "idcard");
            for (ExtendedDataEntity extendedDataEntity : validateExtendedDataEntities) {
                // A row fails when any of its three values maps to a different employee number.
                if (!this.getSyncValidateResult(extendedDataEntity, phoneRelMap, emailRelMap, idCardRelMap)) {
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("系统云-基础服务-人员存在与该计薪人员手机号码, 邮箱或者身份证件相同,"
                                    + " 但工号不同的人员, 新增失败, 请修改!", "PersonSaveValidator_2", "swc-hsas-opplugin"));
                }
            }
        }
    }

    /**
     * 人员信息冲突校验, 包含:电话、邮箱、身份证件
     *
     * @param extendedDataEntities ExtendedDataEntity[]
     */
    private void validatePersonInfoMutex(ExtendedDataEntity[] extendedDataEntities) {
        // 1.1 获取需要校验的数据
        List<String> phones = new ArrayList<>(10);
        List<String> emails = new ArrayList<>(10);
        List<String> creadentailsNumbers = new ArrayList<>(10);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Rows without a number add nothing to the lookups, yet the second loop still checks
            // them. So they can fail when one of their values was queried for another row.
            if (SWCStringUtils.isEmpty(dataEntity.getString("empnumber"))) {
                continue;
            }
            String phone = dataEntity.getString("phone");
            if (!SWCStringUtils.isEmpty(phone)) {
                phones.add(dataEntity.getString("phone"));
            }
            String email = dataEntity.getString("peremail");
            if (!SWCStringUtils.isEmpty(email)) {
                emails.add(dataEntity.getString("peremail"));
            }
            String idCard = dataEntity.getString("credentialsnumber");
            if (!SWCStringUtils.isEmpty(idCard)) {
                creadentailsNumbers.add(dataEntity.getString("credentialsnumber"));
            }
        }
        // 1.2 根据电话、邮箱、身份证件号码从云人员库中查询人员
        Map<String, String> phoneRelMap = SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(phones, "phone");
        Map<String, String> emailRelMap = SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(emails, "email");
        Map<String, String> idCardRelMap = SWCPersonServiceHelper.getTargetValueAndNumByTargetValue(creadentailsNumbers, "idcard");
        // Unlike validateSyncPerson, every row is checked here, with no filtering against existing
        // users.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            if (!this.getSyncValidateResult(extendedDataEntity, phoneRelMap, emailRelMap, idCardRelMap)) {
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("系统云-基础服务-人员存在与该计薪人员手机号码, 邮箱或者身份证件相同,"
                                + " 但工号不同的人员, 保存失败, 请修改!", "PersonSaveValidator_3", "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * 过滤办公人员
     *
     * @param empNumbers List<String>
     * @return empNumbers List<String>
     */
    private List<String> filterUnvalidatePerson(List<String> empNumbers) {
        // Mutates and returns the same list: each number in the lookup result is removed once. An
        // empty lookup result returns the list untouched.
        List<Map<String, Object>> userInfos = SWCPersonServiceHelper.getUserInfoByNumber(empNumbers);
        if (userInfos.isEmpty()) {
            return empNumbers;
        } else {
            for (Map<String, Object> userInfo : userInfos) {
                empNumbers.remove((String)userInfo.get("number"));
            }
            return empNumbers;
        }
    }

    /**
     * 逐一校验
     *
     * @param extendedDataEntity ExtendedDataEntity
     * @param phoneRelMap         phoneRelMap
     * @param emailRelMap         emailRelMap
     * @param idCardRelMap        idCardRelMap
     * @return true:未冲突 false:冲突
     */
    private boolean getSyncValidateResult(ExtendedDataEntity extendedDataEntity, Map<String, String> phoneRelMap,
                                          Map<String, String> emailRelMap, Map<String, String> idCardRelMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String empNumber = dataEntity.getString("empnumber");
        // 1.1 获取电话对应的人员工号
        String phoneRelNum = phoneRelMap.get(dataEntity.getString("phone"));
        // 1.2 存在已有人员库, 不为同一个工号, 校验不通过
        if (null != phoneRelNum && !SWCStringUtils.equals(phoneRelNum, empNumber)) {
            return false;
        }
        // 2.1 获取邮箱对应的人员工号
        String emailRelNum = emailRelMap.get(dataEntity.getString("peremail"));
        // 2.2 存在已有人员库, 不为同一个工号, 校验不通过
        if (null != emailRelNum && !SWCStringUtils.equals(emailRelNum, empNumber)) {
            return false;
        }
        // 3.1 获取证件号码对应的人员工号
        String idCardRelNum = idCardRelMap.get(dataEntity.getString("credentialsnumber"));
        // 3.2 存在已有人员库, 不为同一个工号, 校验不通过
        if (null != idCardRelNum && !SWCStringUtils.equals(idCardRelNum, empNumber)) {
            return false;
        }
        // Reached only when none of the three values maps to another employee number.
        return true;
    }
}
