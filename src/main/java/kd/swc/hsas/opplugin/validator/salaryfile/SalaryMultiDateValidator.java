/*
 * Checks the start and end dates of each entity in the operation and raises a fatal error when the
 * end date falls before the start date. An empty end date is first replaced by a fixed far-future
 * date and written back into the entity, so the saved record carries that value and the comparison
 * always has two dates.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SalaryMultiDateValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryMultiDateValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Both messages are loaded once, outside the loop, and shared by every entity.
        final String parseErrorMessage = ResManager.loadKDString("日期转换出错", "SalaryMultiDateValidator_0",
                "swc-hsas-opplugin", new Object[0]);
        final String validateErrorMessage = ResManager.loadKDString("结束日期必须晚于等于开始日期。",
                "SalaryMultiDateValidator_1", "swc-hsas-opplugin", new Object[0]);

        Arrays.asList(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject salaryStruTemp = extendedDataEntity.getDataEntity();
            Date startDateTemp = salaryStruTemp.getDate("startdate");
            Date endDateTemp = salaryStruTemp.getDate("enddate");
            // Filling the end date before the comparison turns an open-ended record into one that
            // runs to the far-future date.
            if (Objects.isNull(endDateTemp)) {
                try {
                    endDateTemp = SWCDateTimeUtils.parseDate("2199-12-31");
                    salaryStruTemp.set("enddate", endDateTemp);
                } catch (ParseException e) {
                    LOGGER.error(parseErrorMessage + "：" + e.getMessage());
                    this.addMessage(extendedDataEntity, parseErrorMessage + "。", ErrorLevel.FatalError);
                    // Returning from the lambda skips only this entity; the remaining entities are
                    // still checked, and this one gets no date comparison.
                    return;
                }
            }

            // before is strict, so an end date equal to the start date passes; only an earlier end
            // date is rejected.
            if (endDateTemp.before(startDateTemp)) {
                this.addMessage(extendedDataEntity, validateErrorMessage, ErrorLevel.FatalError);
            }
        });
    }
}
