/*
 * Checks payroll task records on the save operation and attaches warnings or messages to each
 * entity without changing any data. For every entity, the task's start and end dates are read once
 * and passed to three checks. Each check compares the date window of one referenced version
 * (payroll group, calculation rule or pay subject) with those dates. The order then confirms the
 * chosen period still exists when the period category is "1", and ends with a warning when an
 * option variable reports that the calculation rule version changed.
 */
package kd.swc.hsas.opplugin.validator.guide;

import java.util.Date;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description 核算任务保存校验
 */
public class CalPayrollTaskSaveValidator extends SWCDataBaseValidator {

	private static final Log logger = LogFactory.getLog(CalPayrollTaskSaveValidator.class);

	/**
	 * Property keys on the payroll task; period and periodcategory feed only the period-existence
	 * check.
	 */
	private static final String PAYROLLDATE = "payrolldate";
	private static final String STARTDATE = "STARTDATE";
	private static final String ENDDATE = "ENDDATE";
	private static final String PAYROLLGROUPV = "payrollgroupv";
	private static final String CALRULEV = "calrulev";
	private static final String PAYSUBJECTV = "paysubjectv";
	private static final String PERIOD = "period";
	private static final String PERIODCATEGORY = "periodcategory";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		//操作编码
		String operateKey = this.getOperateKey();
		// Other operation keys run no checks, so they add no messages.
		if ("save".equals(operateKey)) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject calTaskDy = dataEntity.getDataEntity();
				// Both dates are shared by the three version checks below; a null here makes every
				// version check return early.
				Date startDate = calTaskDy.getDate(STARTDATE);
				Date endDate = calTaskDy.getDate(ENDDATE);
				//校验薪资核算组版本日期，
				verifyPayrollGroupV(dataEntity, calTaskDy, startDate, endDate);
				//校验计算规则版本日期，
				verifyCalRuleV(dataEntity, calTaskDy, startDate, endDate);
				// 校验支付主体版本日期
				verifyPaySubjectV(dataEntity,calTaskDy,startDate,endDate);
				// 检查期间是否已被删除
				checkPeriodExist(dataEntity, calTaskDy);
				// 检查是否修改了核算规则版本
				checkCalRuleVChanged(dataEntity);
			}
		}

	}

	/**
	 * 检测计算规则版本生效日期和失效日期，与薪资起止日期是否相符
	 *
	 * @param dataEntity
	 * @param payrollTaskObj
	 * @param startDate      薪资起始日期
	 * @param endDate        薪资结束日期
	 */
	private void verifyCalRuleV(ExtendedDataEntity dataEntity, DynamicObject payrollTaskObj,
															 Date startDate, Date endDate) {
		DynamicObject calRuleVObj = payrollTaskObj.getDynamicObject(CALRULEV);
		Date bsed = calRuleVObj.getDate("bsed");
		Date bsled = calRuleVObj.getDate("bsled");
		// If any of the four dates is missing, the check is skipped and no warning is raised.
		if (startDate == null || endDate == null || bsed == null || bsled == null) {
			return;
		}
		//薪资起始日期在bsled之前，薪资结束日期在bsed之后
		if (!(bsled.after(startDate) && !endDate.before(bsed))) {
			// Warns unless the version overlaps the payroll range: bsled must be strictly after
			// startDate and endDate must not be before bsed. Example: version from day 10 to day
			// 20 with a task from day 1 to day 10 passes, because the end equals bsed. A task
			// starting on day 20 warns, because bsled is not after the start.
			this.addWarningMessage(dataEntity,
					ResManager.loadKDString("计算规则版本生效日期和失效日期，与薪资起止日期不相符，可能会出现错误数据，建议重新设置",
							"CalPayrollTaskSaveValidator_2","swc-hsas-opplugin"));
		}
	}

	/**
	 * 检测薪资核算组版本生效日期和失效日期，与薪资起止日期是否相符
	 *
	 * @param dataEntity
	 * @param payrollTaskObj
	 * @param startDate      薪资起始日期
	 * @param endDate        薪资结束日期
	 */
	private void verifyPayrollGroupV(ExtendedDataEntity dataEntity, DynamicObject payrollTaskObj, Date startDate,
																	 Date endDate) {
		DynamicObject payrollGroupVObj = payrollTaskObj.getDynamicObject(PAYROLLGROUPV);
		Date bsed = payrollGroupVObj.getDate("bsed");
		Date bsled = payrollGroupVObj.getDate("bsled");
		if (startDate == null || endDate == null || bsed == null || bsled == null) {
			return;
		}
		//薪资起始日期在bsled之前,薪资结束日期在bsed之后
		if (!(bsled.after(startDate) && !endDate.before(bsed))) {
			// Same overlap rule and day example as the calculation rule check; only the message
			// key differs.
			this.addWarningMessage(dataEntity,
					ResManager.loadKDString("薪资核算组版本生效日期和失效日期，与薪资起止日期不相符，可能会出现错误数据，建议重新设置",
							"CalPayrollTaskSaveValidator_3","swc-hsas-opplugin"));
		}
	}

	/**
	 * 检测支付主体版本生效日期和失效日期，与薪资起止日期是否相符
	 *
	 * @param dataEntity
	 * @param payrollTaskObj
	 * @param startDate 薪资起始日期
	 * @param endDate 薪资结束日期
	 */
	private void verifyPaySubjectV(ExtendedDataEntity dataEntity, DynamicObject payrollTaskObj,
			Date startDate, Date endDate) {

		DynamicObject paySubjectVObj= payrollTaskObj.getDynamicObject(PAYSUBJECTV);
		Date bsed = paySubjectVObj.getDate("bsed");
		Date bsled= paySubjectVObj.getDate("bsled");
		if (startDate == null || endDate == null || bsed == null || bsled == null) {
			return;
		}
		//薪资起始日期在bsled之前,薪资结束日期在bsed之后
		if (!(bsled.after(startDate) && !endDate.before(bsed))) {
			// Same overlap rule as the other two version checks, applied to the pay subject
			// version.
			this.addWarningMessage(dataEntity,
					ResManager.loadKDString(
							"支付主体版本生效日期和失效日期，与薪资起止日期不相符，可能会出现错误数据，建议重新设置",
							"CalPayrollTaskSaveValidator_4","swc-hsas-opplugin"));
		}
	}

	/**
	 * 检查期间是否被删除
	 *
	 * @param dataEntity
	 * @param payrollTask
	 */
	private void checkPeriodExist(ExtendedDataEntity dataEntity, DynamicObject payrollTask) {
		String periodCategory = payrollTask.getString(PERIODCATEGORY);
		// Only category "1" is checked; any other value, including null, skips the lookup.
		if ("1".equals(periodCategory)) {
			DynamicObject period = payrollTask.getDynamicObject(PERIOD);
			Object pkValue = period.getPkValue();
			// Looks up the period's primary key in hsas_calperiod to detect a period deleted after
			// it was chosen.
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperiod");
			if (!helper.isExists(pkValue)) {
				// Uses addMessage, not a warning, for a deleted period.
				this.addMessage(dataEntity,
						ResManager.loadKDString("所选的期间已被删除，请重新选择期间！",
								"CalPayrollTaskSaveValidator_5","swc-hsas-opplugin"));
			}
		}
	}

	/**
	 * 检查核算规则版本是否修改
	 * @param dataEntity
	 */
	private void checkCalRuleVChanged(ExtendedDataEntity dataEntity) {
		//是否修改核算规则版本参数
		RefObject<String> refO = new RefObject("true");
		// The Boolean returned by tryGetVariableValue alone decides whether the warning is added.
		Boolean tryGetVariableValue = getOption().tryGetVariableValue("part_modify_and_calrulev_changed", refO);
		if (tryGetVariableValue){
			String msg = ResManager.loadKDString("您已修改计算规则版本，保存后将立即重构该薪资核算列表数据，且重构时无法使用，是否继续？","CalPayrollTaskSaveValidator_6","swc-hsas-opplugin");
			// Warns that saving rebuilds the payroll list data, which cannot be used during the
			// rebuild.
			this.addWarningMessage(dataEntity,msg);
		}
	}


}
