/*
 * Rejects the finish operation for records that are already finished or not in an approved state.
 * After the inherited validation runs, each record goes through two checks and can get a message
 * from either one.
 */
package kd.swc.hsas.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 *  核算表结束操作 校验
 */
public class CalTableFinishValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The inherited SWCDataBaseValidator checks run before the state checks below.
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // A record already in SETTLE_ACCOUNTS gets the finished message only.
            // checkCalTableState accepts SETTLE_ACCOUNTS, so this record is not also reported for
            // its state.
            if (dynamicObject.getInt("calstate") == CalStateEnum.SETTLE_ACCOUNTS.getCode()){
                String fileNumber = dynamicObject.getString("salaryfile.number");
                String failMessage = String.format(ResManager.loadKDString("档案编号为 %s 的核算记录已经结束，不能再做结束操作。",
                        "CalTableFinishValidator_1","swc-hsas-opplugin", new Object[0]), fileNumber);
                addErrorMessage(dataEntity, failMessage);
            }
            boolean calTableStateFlag = this.checkCalTableState(dynamicObject);
            if (!calTableStateFlag){
                String failMessage = String.format(ResManager.loadKDString("档案编号为 %s 状态不为直接审批/审批通过，无法结束。",
                        "CalTableFinishValidator_2","swc-hsas-opplugin", new Object[0]),dynamicObject.getString("salaryfile.number"));
                addErrorMessage(dataEntity, failMessage);
            }
        }

    }


    /**
     * Returns true only for a non-null record whose calstate is APPROVAL, APPROVALED or
     * SETTLE_ACCOUNTS; a null record counts as not valid.
     */
    private boolean checkCalTableState(DynamicObject calTableDyObj){
        if (calTableDyObj != null){
            Integer calTableState = calTableDyObj.getInt("calstate");
            if (CalStateEnum.APPROVAL.getCode() == calTableState
                    || CalStateEnum.APPROVALED.getCode() == calTableState
                    || CalStateEnum.SETTLE_ACCOUNTS.getCode() == calTableState){
                return true;
            }
        }
        return false;
    }

}
