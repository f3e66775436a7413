/*
 * Checks whether the message for each selected on-hold bill may be sent again. The message status
 * is read straight from each submitted entity, with no database query, and only the value "3" lets
 * the bill through. For any other status, setErrorMsg turns the status into readable text and adds
 * a fatal error naming the salary file, or the calculation task when the bill has no salary file
 * number.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 发薪停缓发单重发消息校验器
 */
public class OnHoldMsgResendValidator extends SWCDataBaseValidator {

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject bill = dataEntity.getDataEntity();
      String msgstatus = bill.getString("msgstatus");
      // 仅消息状态为"3"时允许重发，否则进行提示
      if (!SWCStringUtils.equals("3", msgstatus)) {
        setErrorMsg(bill, msgstatus, dataEntity);
      }
    }
  }

  private void setErrorMsg(DynamicObject bill, String msgstatus, ExtendedDataEntity dataEntity) {
    String taskNumber = bill.getString("caltask.number");
    String fileNumber = bill.getString("salaryfile.number");
    String name = bill.getString("person.name");
    String empnumber = bill.getString("person.empnumber");
    String statusStr = "";
    // "4" reads as success and "1" as sending; any other status value is shown as not sent.
    switch (msgstatus) {
      case "4":
        statusStr = ResManager.loadKDString("成功", "OnHoldMsgResendValidator_2",
            "swc-hsas-opplugin", new Object[0]);
        break;

      case "1":
        statusStr = ResManager.loadKDString("发送中", "OnHoldMsgResendValidator_3",
            "swc-hsas-opplugin", new Object[0]);
        break;

      default:
        statusStr = ResManager.loadKDString("未发送", "OnHoldMsgResendValidator_4",
            "swc-hsas-opplugin", new Object[0]);
        break;
    }
    String errMsg = "";
    // A non-empty salary file number selects the salary-file message (key _0); otherwise the task
    // number is shown with key _1.
    if (SWCStringUtils.isNotEmpty(fileNumber)) {
      // %s（%s）个人发薪档案（%s）消息状态为%s，不能进行重发消息操作。
      errMsg = String.format(ResManager.loadKDString(
          "%s（%s）个人发薪档案（%s）消息状态为%s，不能进行重发消息操作。",
          "OnHoldMsgResendValidator_0", "swc-hsas-opplugin", new Object[0]), name,
          empnumber, fileNumber, statusStr);
    } else {
      // %s（%s）核算任务（%s）消息状态为%s，不能进行重发消息操作。
      errMsg = String.format(ResManager.loadKDString(
          "%s（%s）核算任务（%s）消息状态为%s，不能进行重发消息操作。",
          "OnHoldMsgResendValidator_1", "swc-hsas-opplugin", new Object[0]), name,
          empnumber, taskNumber, statusStr);
    }
    // The fatal error blocks the resend for this bill only.
    addFatalErrorMessage(dataEntity, errMsg);
  }
}
