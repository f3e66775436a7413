/*
 * Checks a person's personal dates, phone and email on save, adding messages row by row.
 * Date-order and format problems are added as ordinary errors, while a join or work-start date not
 * after the birthday is added as a fatal error. Each check runs on its own, so one row can collect
 * several messages.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCFormatUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonalInfoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            this.validateJoinCompanyDate(extendedDataEntity, dataEntity);
            // 2.1 电话校验
            this.validatePhone(extendedDataEntity, dataEntity);
            // 2.2 邮箱校验
            this.validateEmail(extendedDataEntity, dataEntity);

            //加入本企业日期出生年月对比 参加工作日期于出生年月对比
            validateLessThanBirthday(extendedDataEntity,dataEntity,"joincompanydate");
            // Called once per date field; the field name also selects the message inside the
            // method.
            validateLessThanBirthday(extendedDataEntity,dataEntity,"beginservicedate");
        }
    }

    private void validateLessThanBirthday(ExtendedDataEntity extendedDataEntity,DynamicObject dataEntity,String field) {
        Date birthday = dataEntity.getDate("birthday");
        if (null!=birthday){
            Date date = dataEntity.getDate(field);
            if (null!=date){
                // Strict comparison: a date identical to the birthday fails too, since it is not
                // after it. Example: a join date equal to the birthday adds the join-company
                // error.
                if (!date.after(birthday)){
                    switch (field){
                        case "joincompanydate":
                            this.addFatalErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("加入本企业日期不能早于出生日期", "PersonalInfoSaveValidator_6", "swc-hsas-opplugin"));
                            break;
                        case "beginservicedate":
                            this.addFatalErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("参加工作日期不能早于出生日期", "PersonalInfoSaveValidator_5", "swc-hsas-opplugin"));
                            break;
                        // Any other field name adds no message, so a new field passed in needs its
                        // own case.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 加入本企业时间不能晚于当前日期且必须大于参加工作日期
     *
     * @param extendedDataEntity ExtendedDataEntity
     * @param dataEntity         DynamicObject
     */
    private void validateJoinCompanyDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        Date joinCompanyDate = dataEntity.getDate("joincompanydate");
        Date beginServiceDate = dataEntity.getDate("beginservicedate");
        // Checked only when both dates are set. Equal dates pass because before is strict.
        if (null != joinCompanyDate && null != beginServiceDate && joinCompanyDate.before(beginServiceDate)) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("加入本企业日期不能早于参加工作日期", "PersonalInfoSaveValidator_0", "swc-hsas-opplugin"));
        }

        // Taken once so that both future checks compare against the same instant. Any date later
        // than this moment is rejected, even one later today.
        Date nowDate = new Date();
        if (null != joinCompanyDate && joinCompanyDate.after(nowDate)) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("加入本企业日期不能晚于当前日期", "PersonalInfoSaveValidator_1", "swc-hsas-opplugin"));
        }

        if (null != beginServiceDate && beginServiceDate.after(nowDate)) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("参加工作日期不能晚于当前日期", "PersonalInfoSaveValidator_2", "swc-hsas-opplugin"));
        }

    }

    /**
     * 自然人型-电话校验
     *
     * @param extendedDataEntity ExtendedDataEntity
     * @param dataEntity         DynamicObject
     */
    private void validatePhone(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String phone = dataEntity.getString("phone");
        // An empty phone is allowed; only a filled value goes through checkPhone.
        if (!SWCStringUtils.isEmpty(phone)) {
            boolean isSuccess = SWCFormatUtils.checkPhone(phone);
            if (!isSuccess) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("手机号码格式填写有误", "PersonalInfoSaveValidator_3", "swc-hsas-opplugin"));
            }
        }

    }

    /**
     * 邮箱格式校验
     *
     * @param extendedDataEntity ExtendedDataEntity
     * @param dataEntity         DynamicObject
     */
    private void validateEmail(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String email = dataEntity.getString("peremail");
        // An empty email is allowed; only a filled value goes through checkEmail.
        if (!SWCStringUtils.isEmpty(email)) {
            boolean isSuccess = SWCFormatUtils.checkEmail(email);
            if (!isSuccess) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("邮箱格式填写有误", "PersonalInfoSaveValidator_4", "swc-hsas-opplugin"));
            }
        }

    }
}
