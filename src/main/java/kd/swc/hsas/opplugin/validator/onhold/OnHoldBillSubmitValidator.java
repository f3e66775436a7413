/*
 * Blocks submission of on-hold bills using three checks that run one after another over the same
 * id-to-entity map. The first re-reads each bill, rejects blocked statuses, and collects
 * calculation-table ids from bills that pass. The second runs only if any ids were collected and
 * rejects bills whose linked calculation record is paying or paid. The third compares each
 * submitted bill's date range with existing bills of the same salary file that are in a blocked
 * status, and rejects overlaps.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 发薪停缓发单提交操作校验
 */
public class OnHoldBillSubmitValidator extends SWCDataBaseValidator {

  private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";
  private static final String SIMPLE_NAME = OnHoldBillSubmitValidator.class.getSimpleName();

  /**
   * Bill statuses that prevent submission: on hold, payment terminated and to be paid. The period
   * check also uses this list to find existing bills that conflict.
   */
  private static final List<String> ONHOLDBILL_ONHOLDSTATUS_BLACK =
      Arrays.asList(OnHoldStatusEnum.STATUS_ONHOLD.getCode() + "",
          OnHoldStatusEnum.STATUS_STOPPAY.getCode() + "",
          OnHoldStatusEnum.STATUS_TOPAY.getCode() + "");

  /**
   * Pay states of the linked calculation record that prevent submission.
   */
  private static final List<String> ONHOLDBILL_PAYSTATE_BLACK = Arrays.asList(
      PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode());

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    // Filled by checkOnHoldSubmit, so it must run before checkCalTableSubmit reads it.
    Map<Long, Long> validCalTableIdToOnHoldIdMap = new HashMap<Long, Long>(16);
    Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<Long, ExtendedDataEntity>(
        dataEntities.length);
    // Only bills whose caltableid is "0", meaning no linked calculation record, add their salary
    // file id here. This set limits which existing bills the period check loads.
    HashSet<String> salaryfileIdSet = new HashSet<>(dataEntities.length);
    for (ExtendedDataEntity dataEntity : dataEntities) {
      DynamicObject onHoldObj = dataEntity.getDataEntity();
      onHoldIdToEntityMap.put(onHoldObj.getLong("id"), dataEntity);
      String caltableId = onHoldObj.getString("caltableid");
      if (SWCStringUtils.equals("0", caltableId)) {
        salaryfileIdSet.add(onHoldObj.getString("salaryfile.id"));
      }
    }
    // 校验发薪停缓发单状态(缓发/已终止发放/待发放状态不允许提交)
    checkOnHoldSubmit(onHoldIdToEntityMap, validCalTableIdToOnHoldIdMap);
    // 校验关联核算记录的发放状态
    if (!validCalTableIdToOnHoldIdMap.isEmpty()) {
      // The guard skips the calculation-table query when no submitted bill passed the status check
      // with a linked record.
      checkCalTableSubmit(onHoldIdToEntityMap, validCalTableIdToOnHoldIdMap);
    }
    // 校验是否已存在生效中的相同时间段的发薪停缓发单
    checkOnHoldPeriodSubmit(onHoldIdToEntityMap, salaryfileIdSet);
  }

  /**
   * 校验发薪停缓发单状态(缓发/已终止发放/待发放状态不允许提交)
   */
  private void checkOnHoldSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap,
      Map<Long, Long> validCalTableIdToOnHoldIdMap) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
    DynamicObject[] dynamicObjects = helper.query(
        "id,status,caltableid,person.name,person.empnumber,salaryfile.number",
        new QFilter[] {new QFilter("id", "in", onHoldIdToEntityMap.keySet())});
    for (DynamicObject dynamicObject : dynamicObjects) {// 这里是单据维度的校验
      String onHoldStatus = dynamicObject.getString("status");
      // Blocked statuses produce an error. Only bills that pass go on to have their calculation
      // record checked.
      if (ONHOLDBILL_ONHOLDSTATUS_BLACK.indexOf(onHoldStatus) >= 0) {
        String personName = dynamicObject.getString("person.name");
        String personNum = dynamicObject.getString("person.empnumber");
        String salaryfileNum = dynamicObject.getString("salaryfile.number");
        // %s(%s)：发薪档案号(%s)为%s，无法提交。
        String msg = String.format(ResManager.loadKDString(
            "%s(%s)：发薪档案号(%s)为%s，无法提交。", SIMPLE_NAME + "_0", SWC_HSAS_OPPLUGIN, new Object[0]),
            personName, personNum, salaryfileNum,
            OnHoldStatusEnum.getDesc(Integer.valueOf(onHoldStatus)));
        addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")), msg);
      } else {
        // A caltableid of 0 means no linked record. If two bills share one record, the later bill
        // overwrites the earlier in the map, and only that bill is linked to the record's error.
        if (dynamicObject.getLong("caltableid") != 0) {
          validCalTableIdToOnHoldIdMap.put(dynamicObject.getLong("caltableid"),
              dynamicObject.getLong("id"));
        }
      }
    }
  }

  /**
   * 校验关联核算记录的发放状态(发放中/已发放不允许提交)
   */
  private void checkCalTableSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap,
      Map<Long, Long> validCalTableIdToOnHoldIdMap) {
    SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
    String selectProperties =
        "id,calstate,paystate,person.empnumber,person.name,salaryfile.number,caltask.number";
    // Only records linked to bills that passed the status check are loaded.
    QFilter idFilter = new QFilter("id", "in", validCalTableIdToOnHoldIdMap.keySet());
    DynamicObject[] calTableArr = caltableHelper.query(selectProperties, new QFilter[] {idFilter});
    for (DynamicObject obj : calTableArr) {
      String payState = obj.getString("paystate");
      if (ONHOLDBILL_PAYSTATE_BLACK.indexOf(payState) >= 0) {
        String empNumber = obj.getString("person.empnumber");
        String name = obj.getString("person.name");
        String salaryFileNumber = obj.getString("salaryfile.number");
        String taskNumber = obj.getString("caltask.number");
        // %s(%s)：发薪档案号(%s)核算任务编号：%s%s，无法提交。
        String msg = String.format(ResManager.loadKDString(
            "%s(%s)：发薪档案号(%s)核算任务编号：%s%s，无法提交。", SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN,
            new Object[0]), name, empNumber, salaryFileNumber, taskNumber,
            PayStateEnum.getDesc(payState));
        // Two lookups take the error from the calculation record back to its bill id and then to
        // the submitted entity.
        ExtendedDataEntity dataEntity =
            onHoldIdToEntityMap.get(validCalTableIdToOnHoldIdMap.get(obj.getLong("id")));
        addFatalErrorMessage(dataEntity, msg);
      }
    }
  }

  /**
   * 校验是否已存在生效中的相同时间段的发薪停缓发单
   */
  private void checkOnHoldPeriodSubmit(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap,
      HashSet<String> salaryfileIdSet) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
    // Loads existing bills of the collected salary files whose stored status is on hold,
    // terminated or to be paid.
    QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryfileIdSet);
    salaryFileFilter.and(new QFilter("status", "in", ONHOLDBILL_ONHOLDSTATUS_BLACK));
    DynamicObject[] dynamicObjects =
        helper.query("id,status,person.name,person.empnumber,salaryfile.id,salaryfile.number,startdate,enddate",
            new QFilter[] {salaryFileFilter});
    Date dbEndDate = null;
    Date endDate = null;
    Iterator<Entry<Long, ExtendedDataEntity>> onHoldMapIterator =
        onHoldIdToEntityMap.entrySet().iterator();
    while (onHoldMapIterator.hasNext()) {
      Entry<Long, ExtendedDataEntity> onHoldEntry = onHoldMapIterator.next();
      Long onHoldId = onHoldEntry.getKey();
      Date startDate = onHoldIdToEntityMap.get(onHoldId).getDataEntity().getDate("startdate");
      // Read inside the loop from the submitted entity, so each bill is compared using its own
      // range.
      endDate = onHoldIdToEntityMap.get(onHoldId).getDataEntity().getDate("enddate");
      String salaryFileId = onHoldIdToEntityMap.get(onHoldId).getDataEntity().getString("salaryfile.id");
      for (DynamicObject dynamicObject : dynamicObjects) {// 这里是单据维度的校验
        // 只与同一发薪档案的其他单据比较
        if (!SWCStringUtils.equals(salaryFileId, dynamicObject.getString("salaryfile.id"))) {
          continue;
        }
        String onHoldStatus = dynamicObject.getString("status");
        // Because the query already keeps only blocked statuses, a row passes this test when its
        // id differs from the submitted bill. The submitted bill's own stored row then passes only
        // if its stored status is outside the list.
        if (onHoldId != dynamicObject.getLong("id")
            || ONHOLDBILL_ONHOLDSTATUS_BLACK.indexOf(onHoldStatus) < 0) {
          Date dbStartDate = dynamicObject.getDate("startdate");
          dbEndDate = dynamicObject.getDate("enddate");
          // Two ranges overlap unless one ends before the other starts, as judged by
          // SWCDateTimeUtils.dayBefore. For example, a new range of days 1 to 10 against a stored
          // range of days 5 to 20 overlaps, because day 10 is not before day 5 and day 20 is not
          // before day 1.
          if (!(SWCDateTimeUtils.dayBefore(endDate, dbStartDate)
              || (SWCDateTimeUtils.dayBefore(dbEndDate, startDate)))) {
            String personName = dynamicObject.getString("person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // %s(%s):档案编号(%s)在%s~%s已停缓发，无法提交。
            String msg = String.format(
                ResManager.loadKDString("%s(%s):档案编号(%s)在%s~%s已停缓发，无法提交。",
                    SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN, new Object[0]),
                personName, personNum, salaryFileNum,
                SWCDateTimeUtils.format(dbStartDate, "yyyy/MM/dd"),
                SWCDateTimeUtils.format(dbEndDate, "yyyy/MM/dd"));
            // The error goes to the submitted bill and shows the stored bill's dates as
            // yyyy/MM/dd. One submitted bill can collect several errors if it overlaps several
            // stored bills.
            addFatalErrorMessage(onHoldIdToEntityMap.get(onHoldId), msg);
          }
        }
      }
    }
  }
}
