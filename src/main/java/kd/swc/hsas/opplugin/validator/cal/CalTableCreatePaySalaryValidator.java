/*
 * Checks whether one calculation record may have its payslip released. The record must be in the
 * APPROVAL or APPROVALED calc state, and its salarystatus must not already block a release.
 * validate runs the check only when exactly one data entity is supplied. Each failure adds one
 * localized message that names the salary file number, and then returns, so a record gets at most
 * one message.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description: 发布工资条 校验器
 */
public class CalTableCreatePaySalaryValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With an empty array or more than one entity the method returns without adding any error,
        // so a batch passes this validator without being checked.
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
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        // calstate is read as an int and compared straight against the enum codes below.
        int calState = dynamicObject.getInt("calstate");
        //工资条状态
        String salaryStatus = dynamicObject.getString("salarystatus");
        // Only APPROVAL and APPROVALED reach the salarystatus checks; any other calstate goes to
        // the else branch and is rejected whatever its salarystatus.
        if (calState == CalStateEnum.APPROVAL.getCode()
            || calState == CalStateEnum.APPROVALED.getCode()) {
            // NORELEASE, RELEASEING and RELEASED each block the release. equals is called on the
            // enum code, so a null salarystatus or any other value matches none of them and the
            // record passes.
            if(ReleaseStateEnum.NORELEASE.getCode().equals(salaryStatus)){//无需发布工资条
                String fileNumber = dynamicObject.getString("salaryfile.number");
                // The salary file number fills the %s placeholder; the key and the
                // swc-hsas-opplugin project select the localized text.
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录无需发布工资条。",
                        "CalTableCreatePaySalaryValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
                return;
            }else if(ReleaseStateEnum.RELEASEING.getCode().equals(salaryStatus)){//发布中
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已在进行工资条发布，请耐心等候。",
                        "CalTableCreatePaySalaryValidator_2", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
                return;
            }else if(ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)){//已发布
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录已发布工资条，无法再次发布。",
                        "CalTableCreatePaySalaryValidator_3", "swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
                return;
            }
        } else {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("档案编号为%s的核算记录核算状态不为直接审批或审批通过，无法发布工资条。",
                    "CalTableCreatePaySalaryValidator_0", "swc-hsas-opplugin", new Object[0]), fileNumber);
            addErrorMessage(dataEntity, failMessage);
            return;
        }
    }

}
