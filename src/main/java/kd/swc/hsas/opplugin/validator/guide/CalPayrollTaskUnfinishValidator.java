/*
 * Checks the revoke-finish operation and adds an error for each payroll task whose taskstatus is
 * not the CLOSED code; other operations pass unchecked.
 */
package kd.swc.hsas.opplugin.validator.guide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalPayrollTaskUnfinishValidator extends SWCDataBaseValidator {


	private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operateKey = this.getOperateKey();
		if(OP_REVOKEFINISHTASK.equals(operateKey)){
			for(ExtendedDataEntity dataEntity : dataEntities){
				DynamicObject payrollTaskObj = dataEntity.getDataEntity();
				String taskStatus = payrollTaskObj.getString("taskstatus");
				//CLOSED,核算任务不是已关闭状态，无法撤销
				if (!CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskStatus)) {
					// Any status other than CLOSED is rejected, including a null or empty status.
					this.addErrorMessage(dataEntity, ResManager.loadKDString("核算任务不是已关闭状态，无法撤销。","CalPayrollTaskUnfinishValidator_0","swc-hsas-opplugin"));

				}
			}
		}
	}
}
