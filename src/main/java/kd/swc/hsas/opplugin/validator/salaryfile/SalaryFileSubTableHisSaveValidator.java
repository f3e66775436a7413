/*
 * Validates the start and end dates of salary-file history entries on save. First, every entity
 * whose start date is not earlier than its end date gets an error. Then, only when the operation
 * option baseDataType equals the TSHISBASEDATA code, each entity's date range is compared with the
 * existing history versions of the same bo, fetched by SWCHisBaseDataHelper. An overlap adds a
 * fatal error that shows the proposed range, with a missing end date displayed as the maximum end
 * date.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.SWCHisBaseDataType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description 计薪信息分录保存校验器
 */
public class SalaryFileSubTableHisSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileSubTableHisSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getEntityKey());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取当前操作单据内容
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date bsed = dynamicObject.getDate("bsed");
            Date bsled = dynamicObject.getDate("bsled");

            // 生效校验
            if (bsed != null && bsled != null && !SWCDateTimeUtils.dayBefore(bsed, bsled)) {
                // Applies only when both dates are present. Equal start and end dates also fail,
                // because dayBefore requires the start to be strictly earlier.
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("生效日期必须早于失效日期", "SalaryFileSubTableHisSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]));
            }
        }
        // Runs after the date-order check, so an entity can get both the order error and an
        // overlap error.
        this.checkHisBredAndBrled(dataEntities);
    }

    private void checkHisBredAndBrled(ExtendedDataEntity[] dataEntities) {
        // 未指定基础数据类型时不校验
        if (!this.getOption().containsVariable("baseDataType")) {
            return;
        }

        // The variable is present at this point, so equals is called on its value.
        String baseDataType = this.getOption().getVariableValue("baseDataType");
        if (!baseDataType.equals(SWCHisBaseDataType.TSHISBASEDATA.getCode())) {
            return;
        }

        String entityKey = this.getEntityKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The bo id groups the versions of one record. The entity's own id is passed along
            // with it to the history lookup.
            Long boId = dynamicObject.getLong("bo");
            Long vid = dynamicObject.getLong("id");
            this.checkCanChange(entityKey, dataEntity, boId, vid);
        }

    }

    /**
     * @Description 判断当前小历史能否保存
     * @param entityKey 实体标识
     * @param dataEntity 扩展数据包
     * @param boId 基本数据档案id
     * @param vid 当前操作的id
     */
    private void checkCanChange(String entityKey, ExtendedDataEntity dataEntity, Long boId, Long vid) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // A null or empty result means there is no history, and the entry is accepted.
        DynamicObject[] coll = SWCHisBaseDataHelper.getHisDataList(entityKey, boId, vid);
        // Set once a decision is reached inside the loop, whether that is an error or an accepted
        // position. If it stays false, the proposed start date is earlier than every visited
        // version.
        boolean flag = false;
        Date currHisBred = null;
        Date currHisBrled = null;
        Date currModifyBred;
        Date currModifyBrled;

        // 获取当前要修改/新增数据内容
        currModifyBred = dynamicObject.getDate("bsed");
        currModifyBrled = dynamicObject.getDate("bsled");

        // 长历史，修改的数据生效日期跟已有的相同，提示当前修改的时间段已存在，请重新填写
        if (coll != null && coll.length > 0) {
            for (DynamicObject hisDynamicObject : coll) {
                // These keep the dates of the previously visited version. On the first pass both
                // are null.
                Date nextHisBred = currHisBred;
                Date nextHisBrled = currHisBrled;
                //获取集合中每个长历史数据的起止日期
                currHisBred = hisDynamicObject.getDate("bsed");
                currHisBrled = hisDynamicObject.getDate("bsled");
                // Versions with no start date, and proposals with no start date, are skipped
                // rather than compared.
                if (currModifyBred == null || currHisBred == null) {
                    continue;
                }
                // 修改的数据生效日期晚于已有数据的生效日期
                if (SWCDateTimeUtils.dayAfter(currModifyBred, currHisBred)) {
                    // 第一个版本
                    if (nextHisBrled == null) {
                        // When there is no previous version, a proposal starting after this
                        // version fails only if this version has a real end date and the proposal
                        // starts before it. For example, a version covering days 10 to 20 rejects
                        // a proposal starting on day 15.
                        if (!SWCHisBaseDataHelper.isDateEqualsMaxBrled(currHisBrled)
                            && SWCDateTimeUtils.dayBefore(currModifyBred, currHisBrled)) {
                            this.addFatalErrorMessage(dataEntity, this.getErrorMessage(currModifyBred, currModifyBrled));
                            flag = true;
                            break;
                        }
                    } else {
                        // 不是第一个版本,修改的数据生效日期比原来结束日期早，抛出异常
                        if (currHisBrled != null && SWCDateTimeUtils.dayBefore(currModifyBred, currHisBrled)) {
                            // The proposal starts inside this version's range, so the two overlap.
                            this.addFatalErrorMessage(dataEntity, this.getErrorMessage(currModifyBred, currModifyBrled));
                            flag = true;
                            break;
                        }

                        // 本次修改的失效时间比下一个版本的生效时间晚，抛出错误
                        if (currHisBrled != null) {
                            // A proposal with no end date is treated as open until the maximum end
                            // date before being compared with the previous version's start.
                            Date tempBrled = currModifyBrled == null ? this.getMaxLoseeffectDate() : currModifyBrled;
                            // 修改的结束日期晚于下一个版本的生效日期
                            if (SWCDateTimeUtils.dayAfter(tempBrled, nextHisBred)) {
                                // Checked only when the proposal's end runs past the previous
                                // version's start. It then fails if the proposal also starts on or
                                // after this version's end date.
                                if (SWCDateTimeUtils.dayAfter(currModifyBred, currHisBrled)
                                    || SWCDateTimeUtils.dayEquals(currModifyBred, currHisBrled)) {
                                    // 新版本生效日期比当前版本失效日期晚，或者新版本生效日期和当前版本失效日期相同，则抛出异常
                                    this.addFatalErrorMessage(dataEntity, this.getErrorMessage(currModifyBred, currModifyBrled));
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                    // A proposal that starts after this version and passed the checks above is
                    // accepted, and no further versions are examined.
                    flag = true;
                    break;
                } else if (SWCDateTimeUtils.dayEquals(currModifyBred, currHisBred)) {
                    // The same start date as an existing version is always an overlap.
                    this.addFatalErrorMessage(dataEntity, this.getErrorMessage(currModifyBred, currModifyBrled));
                    flag = true;
                    break;
                }
            }
        } else {
            // 无历史数据，不需校验
            flag = true;
        }

        // The proposal starts before every visited version. It fails if it has no end date or if
        // it ends after the start of the last visited version.
        if (!flag) {
            // 长历史，修改的数据时间范围会包含已存在的日期，提示该时间段已存在，请重新选择
            if (currModifyBrled == null || currModifyBrled.after(currHisBred)) {
                this.addFatalErrorMessage(dataEntity, this.getErrorMessage(currModifyBred, currModifyBrled));
            }
        }
    }

    /**
     * Returns null when parsing fails. That error is only logged.
     */
    private Date getMaxLoseeffectDate() {
        Date maxBrled = null;
        try {
            maxBrled = SWCDateTimeUtils.parseDate("2199-12-31");
        } catch (ParseException e) {
            LOGGER.error(e.getMessage());
        }
        return maxBrled;
    }

    /**
     * A missing end date is shown as the maximum end date, so the message always gives a full
     * range.
     */
    public String getErrorMessage(Date bsed, Date bsled) {
        Date currModifyBrled = bsled == null ? getMaxLoseeffectDate() : bsled;
        return String.format(ResManager.loadKDString("当前版本的生效时间段“%s至%s” 与已有版本的生效时间段有重叠，请修正！",
                "SalaryFileSubTableHisSaveValidator_1", "swc-hsas-opplugin", new Object[0]),
            SWCDateTimeUtils.formatDate(bsed), SWCDateTimeUtils.formatDate(currModifyBrled));
    }
}
