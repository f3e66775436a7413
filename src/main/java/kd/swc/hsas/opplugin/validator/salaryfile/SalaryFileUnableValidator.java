/*
 * Validates the end date entered for salary files in the operation variable newBrled. A date that
 * is missing or cannot be parsed marks every entity with a format error. Otherwise an entity fails
 * when the new date is not after its start date, or when its status is "C" and it already has an
 * end date earlier than the maximum end date.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description
 * 1、该结束日期必须晚于生效日期
 * 2、结束日期的格式必须正确
 * 3、已审核且已维护失效日期的档案不能在此修改结束日期
 */
public class SalaryFileUnableValidator extends AbstractValidator {
	private static Log logger = LogFactory.getLog(SalaryFileUnableValidator.class);

	@Override
	public void validate() {
		Map<String, String> variables = this.getOption().getVariables();
		String brledValue = variables.get("newBrled");

		Date newBrled = null;
		try {
			if(SWCStringUtils.isNotEmpty(brledValue)){
				newBrled = SWCDateTimeUtils.parseDate(brledValue);
			}
		} catch (ParseException e) {
			// A failed parse is handled like a missing value, so every entity gets the format
			// message below.
			newBrled = null;

			logger.error("填写的失效日期转换出错,获取到的字符串值为" + brledValue);
			logger.error("错误信息为" + e.getMessage());
		}

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Date bsed = dataEntity.getDate("bsed");
			Date bsled = dataEntity.getDate("bsled");
			String status = dataEntity.getString("status");

			if (newBrled == null) {
				String content = ResManager.loadKDString("失效日期格式错误。", "SalaryFileUnableValidator_1", "swc-hsas-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, content);
			} else if (newBrled.compareTo(bsed) <= 0) {
				// compareTo returns 0 or less when the dates are equal, so the new end date must
				// be strictly after the start date.
				String content = ResManager.loadKDString("失效日期必须晚于生效日期。", "SalaryFileUnableValidator_0", "swc-hsas-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, content);
			} else if (null != bsled && !largeEqualsMaxBrled(bsled) && SWCStringUtils.equals(status,"C")) {
				// This check is reached only when the first two pass, so each entity gets at most
				// one message from this validator.
				String content = ResManager.loadKDString("您选择的档案失效日期已维护，如果需要修改失效日期，请到档案中修改。", "SalaryFileUnableValidator_2", "swc-hsas-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, content);
			}
		}

	}

	/**
	 * Returns true when bsled is on or after the maximum end date. It returns false if that date
	 * cannot be parsed.
	 */
	private boolean largeEqualsMaxBrled(Date bsled) {
		Date maxBrled = null;
		try {
			maxBrled = SWCDateTimeUtils.parseDate("2199-12-31");
		} catch (ParseException e) {
			logger.error(e);
		}

		return null != maxBrled && !(bsled.before(maxBrled));
	}
}
