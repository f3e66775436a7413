/*
 * Allows the undo operation only for on-hold bills whose stored status is payment terminated.
 * validate indexes the submitted entities by id, and checkOnHoldStopPay re-reads those bills from
 * hsas_onholdbill. Every bill in any other status gets a fatal error naming its salary file or its
 * calculation task.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.HashMap;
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
 * @Description 发薪停缓发单撤销终止发放校验
 */
public class OnHoldBillUndoValidator extends SWCDataBaseValidator {

  private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
  private static final String SIMPLE_NAME = OnHoldBillReleaseValidator.class.getSimpleName();

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<Long, ExtendedDataEntity>(
        dataEntities.length);
    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject onHoldObj = dataEntity.getDataEntity();
      // A repeated id keeps only the last entity, so errors for that id attach to that entity.
      onHoldIdToEntityMap.put(onHoldObj.getLong("id"), dataEntity);
    }
    // 校验发薪停缓发单状态(仅允许已终止发放状态的进行撤销操作)
    checkOnHoldStopPay(onHoldIdToEntityMap);
  }

  private void checkOnHoldStopPay(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
    // Reads the bills from the database, so the decision uses the saved status and not the values
    // in the submitted entities.
    QFilter qFilter = new QFilter("id", "in", onHoldIdToEntityMap.keySet());
    DynamicObject[] dynamicObjects = helper.query(
        "id,status,caltask.number,person.name,person.empnumber,salaryfile.number", new QFilter[] {qFilter});
    for (DynamicObject dynamicObject : dynamicObjects) {// 这里是单据维度的校验
      String onHoldStatus = dynamicObject.getString("status");
      // The STATUS_STOPPAY code is turned into a string to compare with the queried status text;
      // any other value, including an empty one, is rejected.
      if (!SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))) {
        String personName = dynamicObject.getString("person.name");
        String personNum = dynamicObject.getString("person.empnumber");
        String calTaskNum = dynamicObject.getString("caltask.number");
        String salaryFileNum = dynamicObject.getString("salaryfile.number");
        String msg = null;
        // With no calculation task number, the bill is described by its salary file (key _0);
        // otherwise by its task (key _1).
        if (SWCStringUtils.equals(null, calTaskNum)) {
          // %s(%s)：个人发薪档案(%s)不为终止发放状态，无法进行撤销操作。
          msg = String.format(
              ResManager.loadKDString("%s(%s)：个人发薪档案(%s)不为终止发放状态，无法进行撤销操作。",
                  SIMPLE_NAME + "_0", SWC_HSAS_OPPLUGIN, new Object[0]),
              personName, personNum, salaryFileNum);
        } else {
          // %s(%s)：核算任务(%s)不为终止发放状态，无法进行撤销操作。
          msg = String.format(
              ResManager.loadKDString("%s(%s)：核算任务(%s)不为终止发放状态，无法进行撤销操作。",
                  SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN, new Object[0]),
              personName, personNum, calTaskNum);
        }
        // The error is attached through the queried id to the submitted entity of the same bill.
        addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
      }
    }
  }
}
