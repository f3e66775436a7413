/*
 * Validates the release of on-hold bills by reloading their stored status and rejecting those in a
 * disallowed state. validate indexes the entities by id, then checkOnHoldRelease queries
 * hsas_onholdbill for those ids with person, salary file and task fields. Rows whose status string
 * is in the save, released or stopped-pay list get a fatal error. The error is attached to the
 * matching entity through the id map. The wording names the task number when one is present, and
 * otherwise the salary file number.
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
 * <p>解薪单校验</p>
 */
public class OnHoldBillReleaseValidator extends SWCDataBaseValidator {

    private static final String SWC_HSAS_OPPLUGIN = "swc-hsas-opplugin";

    /**
     * Prefix for resource keys, so the message keys read as the class name followed by "_0"
     * through "_5".
     */
    private static final String SIMPLE_NAME = OnHoldBillReleaseValidator.class.getSimpleName();
    /** 停缓发不允许解薪的数据状态 */
    private static final List<String> ONHOLDBILL_ONHOLDSTATUS_UNALLOWED =
        Arrays.asList(OnHoldStatusEnum.STATUS_SAVE.getCode() + "",
            OnHoldStatusEnum.STATUS_RELEASE.getCode() + "", OnHoldStatusEnum.STATUS_STOPPAY.getCode() + "");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 停缓发Id - ExtendedDataEntity的映射
        Map<Long, ExtendedDataEntity> onHoldIdToEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject onHoldObj = dataEntity.getDataEntity();
            // Ids map to entities for reporting; a duplicate id keeps the last entity.
            onHoldIdToEntityMap.put(onHoldObj.getLong("id"), dataEntity);
        }
        // 状态是否允许解薪的校验
        checkOnHoldRelease(onHoldIdToEntityMap);
    }

    /**
     * 状态校验
     *
     * @param onHoldIdToEntityMap
     */
    private void checkOnHoldRelease(Map<Long, ExtendedDataEntity> onHoldIdToEntityMap) {
        // 查询出停缓发，过滤出状态为暂存、已解薪和已停发的数据作为错误数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Status comes from the stored rows, not from the in-memory entities; an id with no stored
        // row yields no message.
        QFilter qFilter = new QFilter("id", "in", onHoldIdToEntityMap.keySet());
        DynamicObject[] dynamicObjects = helper.queryOriginalArray(
            "id,status,caltask.number,person.name,person.empnumber,salaryfile.number", new QFilter[] {qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String onHoldStatus = dynamicObject.getString("status");
            // Codes are compared as strings, built from each enum code plus "", so the stored
            // status must match that text exactly.
            if (ONHOLDBILL_ONHOLDSTATUS_UNALLOWED.indexOf(onHoldStatus) < 0) {
                // 如果所在列表中找不到，说明是正常数据，否则说明是错误数据
                continue;
            }
            String personName = dynamicObject.getString("person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // 添加校验错误
            int status = Integer.parseInt(onHoldStatus);
            String msg = null;
            switch (status) {
                // 暂存
                case 0:
                    // A null task number selects the salary-file wording; any other value selects
                    // the task-number wording.
                    if (SWCStringUtils.equals(null, calTaskNum)) {
                        msg = String.format(ResManager.loadKDString(
                            "%s(%s)：个人发薪档案(%s)为%s状态，无法进行解薪，请先进行停缓发再解薪。",
                            SIMPLE_NAME + "_0",
                                SWC_HSAS_OPPLUGIN), personName, personNum, salaryFileNum,
                            OnHoldStatusEnum.STATUS_SAVE.getDesc());
                    } else {
                        msg = String.format(ResManager
                            .loadKDString("%s(%s)：核算任务(%s)为%s状态，无法进行解薪，请先进行停缓发再解薪。",
                                SIMPLE_NAME + "_1", SWC_HSAS_OPPLUGIN),
                            personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_SAVE.getDesc());
                    }
                    break;
                // 已解薪
                case 1:
                    // Released bills use the same task-number or salary-file wording choice as the
                    // other cases.
                    if (SWCStringUtils.equals(null, calTaskNum)) {
                        msg = String.format(ResManager.loadKDString("%s(%s)：发薪档案(%s)%s，无法进行解薪操作。",
                                SIMPLE_NAME + "_2", SWC_HSAS_OPPLUGIN),
                            personName, personNum,
                            salaryFileNum, OnHoldStatusEnum.STATUS_RELEASE.getDesc());
                    } else {
                        msg = String.format(ResManager.loadKDString("%s(%s)：核算任务(%s)%s，无法进行解薪操作。",
                                SIMPLE_NAME + "_3", SWC_HSAS_OPPLUGIN),
                            personName, personNum, calTaskNum,
                            OnHoldStatusEnum.STATUS_RELEASE.getDesc());
                    }
                    break;
                // 已停发
                case 4:
                    // Stopped-pay bills follow the same wording choice.
                    if (SWCStringUtils.equals(null, calTaskNum)) {
                        msg = String.format(ResManager.loadKDString("%s(%s)：发薪档案(%s)已%s，无法进行解薪操作。",
                                SIMPLE_NAME + "_4", SWC_HSAS_OPPLUGIN),
                            personName, personNum,
                            salaryFileNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                    } else {
                        msg = String.format(ResManager
                            .loadKDString("%s(%s)：核算任务(%s)已%s，无法进行解薪操作。", SIMPLE_NAME + "_5",
                                SWC_HSAS_OPPLUGIN),
                            personName, personNum, calTaskNum, OnHoldStatusEnum.STATUS_STOPPAY.getDesc());
                    }
                    break;
                default:
                    break;
            }
            // A fatal error is attached to the entity found by the row's id, so every disallowed
            // row marks its own entity.
            this.addFatalErrorMessage(onHoldIdToEntityMap.get(dynamicObject.getLong("id")),
                msg);
        }
    }
}
