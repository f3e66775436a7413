/*
 * Checks that each selected on-hold bill may be moved to the terminate-payment state and blocks
 * the ones that may not. validate maps every submitted bill by id, then checkOnHoldStopPay
 * re-reads status, calculation task, person and salary file for those ids from hsas_onholdbill.
 * Any bill whose stored status is in the blocked list gets a fatal error on its own entity. The
 * message names the salary file when the bill has no calculation task number, and the task
 * otherwise.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 发薪停缓发单终止发放校验
 */
public class OnHoldBillStopPayValidator extends SWCDataBaseValidator {
  private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
  private static final String SIMPLE_NAME = OnHoldBillStopPayValidator.class.getSimpleName();

  /**
   * Statuses that block termination, held as strings because the queried status is read with
   * getString and matched against this list.
   */
  private static final List<String> ONHOLDSTATUS_UNALLOWEDSTOPPAY =
      Arrays.asList(OnHoldStatusEnum.STATUS_SAVE.getCode() + "",
          OnHoldStatusEnum.STATUS_RELEASE.getCode() + "",
          OnHoldStatusEnum.STATUS_STOPPAY.getCode() + "",
          OnHoldStatusEnum.STATUS_TOPAY.getCode() + "");

  @Override
  public void validate() {
    // The submitted entities are indexed by bill id so errors found on queried rows can be
    // attached back to the matching entity; a repeated id keeps only the last entity.
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<Long, ExtendedDataEntity>(
        dataEntities.length);
    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject onHoldObj = dataEntity.getDataEntity();
      onHoldIdToEntityMap.put(onHoldObj.getLong("id"), dataEntity);
    }
    // 校验发薪停缓发单状态是否允许终止发放
    checkOnHoldStopPay(onHoldIdToEntityMap);
  }

  private void checkOnHoldStopPay(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap) {
    String msg;
    // The bills are read again from the database by id, so the check uses the stored status rather
    // than values held in the submitted entities.
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
    QFilter qFilter = new QFilter("id", "in", onHoldIdToEntityMap.keySet());
    DynamicObject[] dynamicObjects = helper.query(
        "id,status,caltask.number,person.name,person.empnumber,salaryfile.number", new QFilter[] {qFilter});
    for (DynamicObject dynamicObject : dynamicObjects) {// 这里是单据维度的校验
      String onHoldStatus = dynamicObject.getString("status");
      // indexOf is used as a membership test; -1 means the status is not blocked and the row is
      // skipped.
      if (ONHOLDSTATUS_UNALLOWEDSTOPPAY.indexOf(onHoldStatus) >= 0) {
        String personName = dynamicObject.getString("person.name");
        String personNum = dynamicObject.getString("person.empnumber");
        String calTaskNum = dynamicObject.getString("caltask.number");
        String salaryFileNum = dynamicObject.getString("salaryfile.number");
        // The status is parsed to an int only to pick the switch case whose text fits it.
        int status = Integer.parseInt(onHoldStatus);
        // Reset on every blocked row so a message built for an earlier row is never reused.
        msg = null;
        switch (status) {
          // Case 0 reports the STATUS_SAVE description and asks the user to put the bill on hold
          // first.
          case 0:
            // A null task number means the bill is tied to a salary file only, so the salary-file
            // text (key _0) is used; otherwise the task text (key _1) is used.
            if (SWCStringUtils.equals(null, calTaskNum)) {
              // %s(%s)：个人发薪档案(%s)为%s状态，无法进行终止发放，请先进行停缓发再终止发放。
              msg = String.format(
                  ResManager.loadKDString(
                      "%s(%s)：个人发薪档案(%s)为%s状态，无法进行终止发放，请先进行停缓发再终止发放。",
                      SIMPLE_NAME + "_0", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, salaryFileNum, OnHoldStatusEnum.STATUS_SAVE.getDesc());
            } else {
              // %s(%s)：核算任务(%s)为%s状态，无法进行终止发放，请先进行停缓发再终止发放。
              msg = String.format(
                  ResManager.loadKDString(
                      "%s(%s)：核算任务(%s)为%s状态，无法进行终止发放，请先进行停缓发再终止发放。",
                      SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_SAVE.getDesc());
            }
            break;
          // Case 1 reports the STATUS_RELEASE description, using key _2 for a salary file and _3
          // for a task.
          case 1:
            if (SWCStringUtils.equals(null, calTaskNum)) {
              // %s(%s)：发薪档案(%s)%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：发薪档案(%s)%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, salaryFileNum, OnHoldStatusEnum.STATUS_RELEASE.getDesc());
            } else {
              // %s(%s)：核算任务(%s)%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：核算任务(%s)%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_RELEASE.getDesc());
            }
            break;
          // Case 3 reuses keys _2 and _3 but fills in the STATUS_TOPAY description.
          case 3:
            if (SWCStringUtils.equals(null, calTaskNum)) {
              // %s(%s)：发薪档案(%s)%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：发薪档案(%s)%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, salaryFileNum, OnHoldStatusEnum.STATUS_TOPAY.getDesc());
            } else {
              // %s(%s)：核算任务(%s)%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：核算任务(%s)%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_TOPAY.getDesc());
            }
            break;
          // Case 4 uses keys _4 and _5, whose text says the bill has already reached the
          // STATUS_STOPPAY state.
          case 4:
            if (SWCStringUtils.equals(null, calTaskNum)) {
              // %s(%s)：发薪档案(%s)已%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：发薪档案(%s)已%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_4", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, salaryFileNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
            } else {
              // %s(%s)：核算任务(%s)已%s，无法进行终止发放操作。
              msg = String.format(
                  ResManager.loadKDString("%s(%s)：核算任务(%s)已%s，无法进行终止发放操作。",
                      SIMPLE_NAME + "_5", SWC_HSAS_OPPLUGIN, new Object[0]),
                  personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
            }
            break;
        }
        // The queried id leads back to the submitted entity, so the fatal error stops the
        // operation for that bill only.
        addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
      }
    }
  }
}
