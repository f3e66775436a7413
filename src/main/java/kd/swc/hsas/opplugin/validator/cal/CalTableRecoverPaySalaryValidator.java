/*
 * Checks whether one calculation record's payslip may be recalled, judged by its salarystatus
 * alone. As with payslip release, the check runs only when exactly one data entity is supplied.
 * NORELEASE, UNRELEASE and RELEASEING count as not released, RECOVERED as already recalled and
 * INVALID as no longer valid. Each of these adds one message with the salary file number. Any
 * other status, including null, adds nothing, and the record passes.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description: 回收工资条 校验器
 */
public class CalTableRecoverPaySalaryValidator extends SWCDataBaseValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty array or several entities skip the check, so batches are not validated here.
        if(!SWCArrayUtils.isEmpty(dataEntities) && dataEntities.length == 1){
            ExtendedDataEntity dataEntity = dataEntities[0];
            this.checkStatusByOne(dataEntity);
        }
    }

    /**
     * 校验核算记录状态，工资条发布状态是否符合操作条件
     * @param dataEntity
     */
    private void checkStatusByOne(ExtendedDataEntity dataEntity){
        // calstate plays no part here, unlike in the release check.
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        //工资条状态
        String salaryStatus = dynamicObject.getString("salarystatus");
        // These three statuses share one message. equals is called on the enum code, so a null
        // salarystatus matches none of the branches.
        if (ReleaseStateEnum.NORELEASE.getCode().equals(salaryStatus)
                || ReleaseStateEnum.UNRELEASE.getCode().equals(salaryStatus)
                || ReleaseStateEnum.RELEASEING.getCode().equals(salaryStatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录未发布工资条，无法回收。",
                    "CalTableRecoverPaySalaryValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber);
            addErrorMessage(dataEntity, failMessage);
            return;
        }
        else if (ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)){
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已回收，无需再次回收。",
                    "CalTableRecoverPaySalaryValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber);
            addErrorMessage(dataEntity, failMessage);
            return;
        }
        else if (ReleaseStateEnum.INVALID.getCode().equals(salaryStatus)){
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录发布的工资条已失效，无法回收。",
                    "CalTableRecoverPaySalaryValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber);
            addErrorMessage(dataEntity, failMessage);
            return;
        }

    }
}
