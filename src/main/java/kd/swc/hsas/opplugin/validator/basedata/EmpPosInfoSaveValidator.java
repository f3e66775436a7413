/*
 * Validates employee position records before they are saved. It checks start and end dates against
 * the birthday and the position start date, checks that the chosen position belongs to the chosen
 * department, and checks that one person's primary positions never overlap. validate() chooses the
 * checks by operation key. The save path checks each record in a loop, and on import it collects
 * position ids to check in one query after the loop. Save-and-audit also needs a job when the
 * position is empty, and it copies join-company and begin-service dates from personal info before
 * the date checks read them.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任职信息保存校验：日期、岗位与部门、主任职校验
 * 主职验证：同一人员同一时间段的主职有且仅有一个
 *
 **/
public class EmpPosInfoSaveValidator extends AbstractValidator {

    /**
     * Runs no check for any key other than the three listed. Save-and-audit runs the job check
     * first and then the full save checks. Each failure is added as an error on its record and is
     * not thrown, so one batch can report several problems.
     */
    @Override
    public void validate() {

        switch (getOperateKey()) {
            //保存并审核操作
            case "saveafteraudit":
                empPosInfoAfterAuditSaveJobAndPositionValidate();
                empPosInfoSaveValidate();
                break;
            case "empposinfosave":
            case "save":
                empPosInfoSaveValidate();
                break;
            default:
                break;
        }
    }

    /**
     * 保存并审核时，岗位为空则分录中的职位必须填写（仅校验第一条数据）
     */
    private void empPosInfoAfterAuditSaveJobAndPositionValidate() {
        // Only the first record of the batch goes through this check. Any further records in a
        // save-and-audit batch are not checked for a job.
        ExtendedDataEntity extendedDataEntity = getDataEntities()[0];
        DynamicObject dyobj = extendedDataEntity.getDataEntity();
        if (null == dyobj.get("position")) {
            String entEntityId = "";
            String filterField = "";
            // The main entity hsas_empposinfo keeps its job on the hsas_empposinfoent entry rows.
            // Any other entity key is read through hsas_empposorgrelentry, keyed by the parent id.
            if (SWCStringUtils.equals(getEntityKey(), "hsas_empposinfo")) {
                entEntityId = "hsas_empposinfoent";
                filterField = "empposinfo.id";
            } else {
                entEntityId = "hsas_empposorgrelentry";
                filterField = "empposorgrel.id";
            }
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entEntityId);
            QFilter qFilter = new QFilter(filterField, "=", dyobj.get("id"));
            // Reads the job from one entry row of this record. A record with no entry row has no
            // job either.
            DynamicObject entDyobj = serviceHelper.queryOne("job", new QFilter[]{qFilter});
            // The error is raised only when the position is empty and no job is found either. A
            // filled position alone is enough to pass.
            if (null == entDyobj || null == entDyobj.get("job")) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("岗位或职位至少需要填写一项",
                                "EmpPosInfoEntSaveValidator_6", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Collects position ids across the whole batch while importing, so that the department check
     * after the loop costs one query and not one per record.
     */
    private void empPosInfoSaveValidate() {
        List<Long> importPositionIds = new ArrayList<>(10);
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();


            validateLessThanBirthday(extendedDataEntity, dataEntity, "posstartdate");

            // Must run before the join-company and begin-service checks below, because those
            // checks then compare the values copied from personal info and not the ones entered on
            // the form.
            if (SWCStringUtils.equals("saveafteraudit", this.getOperateKey())) {
                //保存并审核时，从人员信息回写加入本企业日期和参加工作日期
                setJoinCompanyDateAndBeginServiceDate(dataEntity);
            }

            // End date, join-company date and begin-service date are each checked against
            // posstartdate. A record with no start date skips all three checks.
            validateLessThanPosStartDate(extendedDataEntity, dataEntity, "posenddate");
            validateBiggerThanPosStartDate(extendedDataEntity, dataEntity, "joincompanydate");
            validateBiggerThanPosStartDate(extendedDataEntity, dataEntity, "beginservicedate");
            validatePositionAndAdminOrg(extendedDataEntity, dataEntity, importPositionIds);
            // validate only reaches here for save, empposinfosave and saveafteraudit. So the
            // primary-position check runs for the last two only.
            if (!SWCStringUtils.equals(getOperateKey(), "save")) {
                validateIsPrimary(extendedDataEntity, dataEntity);
            }
        }
        // 导入时校验岗位、部门
        if (!importPositionIds.isEmpty()) {
            // One query loads every collected position, and the result is matched back to the
            // records by position id.
            validateImportPositionAndAdminorg(importPositionIds, extendedDataEntities);
        }
    }

    /**
     * When personal info exists, both fields are overwritten with its values, and a null value
     * there clears the field. When no personal info is found, the record keeps what it had.
     */
    private void setJoinCompanyDateAndBeginServiceDate(DynamicObject dataEntity) {
        DynamicObject personalInfoDyobj = EmpPosInfoSyncHelper.getPersonalInfoDyobj(dataEntity.get("person.id"));
        if (null != personalInfoDyobj) {
            dataEntity.set("joincompanydate", personalInfoDyobj.get("joincompanydate"));
            dataEntity.set("beginservicedate", personalInfoDyobj.get("beginservicedate"));
        }
    }

    private void validateImportPositionAndAdminorg(List<Long> importPositionIds, ExtendedDataEntity[] extendedDataEntities) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_position");
        QFilter qFilter = new QFilter("id", "in", importPositionIds);
        // Only id and adminorg are loaded, which is all the department comparison needs.
        DynamicObject[] positionDyobjs = serviceHelper.query("id, adminorg", new QFilter[]{qFilter});
        Map<Long, DynamicObject> positionMap = new HashMap<>(16);
        for (DynamicObject positionDyobj : positionDyobjs) {
            positionMap.put(positionDyobj.getLong("id"), positionDyobj);
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A record whose position was not collected or not found gets no lookup hit and is
            // skipped. So is a record with no department.
            DynamicObject position = positionMap.get(dataEntity.getLong("position.id"));
            if (null != position) {
                DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
                // Departments are compared as id strings. For example, a position in department
                // 100 on a record with department 200 gets the "position not in department" error.
                if (null != adminOrg  && !SWCStringUtils.equals(position.getString("adminorg.id"), adminOrg.getString("id"))) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("岗位不属于该部门",
                                    "EmpPosInfoSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }

    private void validatePositionAndAdminOrg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, List<Long> importPositionIds) {
        Object position = dataEntity.get("position");
        if (null != position && position instanceof DynamicObject) {
            // With the import option set, the check is deferred to
            // validateImportPositionAndAdminorg. Otherwise the department of the position already
            // on the record is compared straight away.
            if (getOption().containsVariable("import")) {
                importPositionIds.add(((DynamicObject)position).getLong("id"));
            } else if (!SWCStringUtils.equals(((DynamicObject) position).getString("adminorg.id"),
                    dataEntity.getString("adminorg.id"))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("岗位不属于该部门",
                                "EmpPosInfoSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 出生日期只能早于其他日期字段
     */
    private void validateLessThanBirthday(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
            String fieldKey) {
        // Uses the birthday on the record first and falls back to the person's birthday. With
        // neither one, nothing is checked.
        Date birthday = dataEntity.getDate("birthday");
        if (null == birthday) {
            birthday = dataEntity.getDate("person.birthday");
        }
        if (null != birthday) {
            Date date = dataEntity.getDate(fieldKey);
            // The start date must fall strictly after the birthday. For example, birthday
            // 1990-05-01 with start date 1990-05-01 is rejected. Only posstartdate has a message,
            // so other field keys pass silently.
            if (null != date && !date.after(birthday)) {
                switch (fieldKey) {
                    case "posstartdate":
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("任职开始日期不能早于出生日期", "EmpPosInfoSaveValidator_1",
                                        "swc-hsas-opplugin", new Object[0]));
                        break;

                    default:
                        break;
                }
            }
        }
    }    

    /**
     * 日期字段不能晚于任职开始日期
     */
    private void validateBiggerThanPosStartDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
            String fieldKey) {
        Date posStartDate = dataEntity.getDate("posstartdate");
        Date date = dataEntity.getDate(fieldKey);

        if (null != posStartDate && null != date) {
            // Fails only when the date is strictly after the start date, so the same instant
            // passes. For example, join-company 2020-03-02 against start 2020-03-01 is rejected.
            if (date.after(posStartDate)) {
                switch (fieldKey) {
                    case "entrydate":
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("任职开始日期不能早于入职日期", "EmpPosInfoSaveValidator_3",
                                        "swc-hsas-opplugin", new Object[0]));
                        break;

                    case "joincompanydate":
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("任职开始日期不能早于加入本企业日期", "EmpPosInfoSaveValidator_11",
                                        "swc-hsas-opplugin", new Object[0]));
                        break;

                    case "beginservicedate":
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("任职开始日期不能早于参加工作日期", "EmpPosInfoSaveValidator_12",
                                        "swc-hsas-opplugin", new Object[0]));
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 结束日期不能早于任职开始日期
     */
    private void validateLessThanPosStartDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
            String fieldKey) {
        Date posStartDate = dataEntity.getDate("posstartdate");
        Date date = dataEntity.getDate(fieldKey);
        if (null != posStartDate && null != date) {
            // An end date equal to the start date is allowed, and only a strictly earlier one
            // fails.
            if (date.before(posStartDate)) {
                switch (fieldKey) {
                    case "posenddate":
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("任职结束日期必须晚于等于任职开始日期", "EmpPosInfoSaveValidator_5", "swc-hsas-opplugin", new Object[0]));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 主职保存校验：同一时间段内，计薪人员只能有一个主任职；区间均为两端闭区间
     */
    private void validateIsPrimary(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 设置了primarycheck参数时不校验主职
        String noNeedCheck = this.getOption().getVariableValue("primarycheck", null);
        // Any non-empty primarycheck option turns the check off. Non-primary records are never
        // checked.
        boolean isPrimary = dataEntity.getBoolean("isprimary");
        if (isPrimary && SWCStringUtils.isEmpty(noNeedCheck)) {
            Date curPosStartDate = dataEntity.getDate("posstartdate");
            // Without a start date the interval cannot be placed, so the record passes.
            if (null == curPosStartDate) {
                return;
            }
            // 查询该人员的其他主任职记录
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
            QFilter qFilter = new QFilter("person.id", "=", dataEntity.get("person.id"));
            qFilter.and(new QFilter("isprimary", "=", true));
            Long pkId = null;
            String entityId = this.getEntityKey();

            // The record itself is left out of the query so it does not clash with its own stored
            // copy. For the org-relation entity, the linked position record's id is left out
            // instead. A zero id means the record is new and has nothing to leave out.
            if (SWCStringUtils.equals(entityId, "hsas_empposinfo")) {
                pkId = dataEntity.getLong("id");
            } else if (SWCStringUtils.equals(entityId, "hsas_empposorgrel")) {
                pkId = dataEntity.getLong("empposinfo.id");
            }
            
            // Any other entity key adds no exclusion, so every primary record of the person is
            // compared.
            if (null != pkId && !pkId.equals(0L)) {
                qFilter.and(new QFilter("id", "!=", pkId));
            }
            // 按区间开始时间降序
            DynamicObject[] empPosInfoDyobjs = dataServiceHelper.query("id, posstartdate, posenddate", new QFilter[] {qFilter}, "posstartdate desc");

            if (SWCArrayUtils.isEmpty(empPosInfoDyobjs)) {
                return;
            }
            // 取开始日期最晚的一条主任职进行比较
            DynamicObject empPosInfoDyobj = empPosInfoDyobjs[0];

            // Because the query sorts by start date descending, index 0 holds the latest-starting
            // primary record.
            Date dbPosStartDate = empPosInfoDyobj.getDate("posstartdate");
            Date dbPosEndDate = empPosInfoDyobj.getDate("posenddate");

            // Start dates are compared as the strings that getDateStrWithoutMin returns, not as
            // exact timestamps, so two starts that format the same count as a clash.
            if (SWCStringUtils.equals(SWCDateTimeUtils.getDateStrWithoutMin(dbPosStartDate), SWCDateTimeUtils.getDateStrWithoutMin(curPosStartDate))) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                return;
            }

            // When the new record starts after the latest one, only that latest one is checked.
            // For example, latest 2021-01-01 to 2021-06-30 with a new start of 2021-06-30 is
            // rejected, because both ends are closed, while a start of 2021-07-01 passes.
            if (curPosStartDate.after(dbPosStartDate)) {
                // 最新记录有结束日期时，其结束日期必须早于当前开始日期
                if (dbPosEndDate != null && !dbPosEndDate.before(curPosStartDate)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                }
            } else if (curPosStartDate.before(dbPosStartDate)) {
                // 当前不是最新的主任职，必须有结束日期且不与其他记录重叠
                Date curPosEndDate = dataEntity.getDate("posenddate");
                // An earlier record without an end date would run into the later one without
                // limit, so an end date is required.
                if (null == curPosEndDate) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该新增数据不是最新的主任职, 请添加任职结束日期", "EmpPosInfoSaveValidator_13",
                            "swc-hsas-opplugin", new Object[0]));
                    return;
                }

                int size = empPosInfoDyobjs.length;
                Date tempPosStartDate;
                Date tempPosEndDate;

                // Every stored primary record is checked, not only the latest one. The first clash
                // found reports an error and ends the check.
                for (int i = 0; i < size; i++) {
                    DynamicObject tempPostInfoDyobj = empPosInfoDyobjs[i];

                    tempPosStartDate = tempPostInfoDyobj.getDate("posstartdate");
                    tempPosEndDate = tempPostInfoDyobj.getDate("posenddate");

                    // Example: stored A from 2022-01-01 with no end, and stored B 2020-01-01 to
                    // 2020-12-31. A new record 2021-01-01 to 2021-12-31 ends before A and starts
                    // after B, so it passes. Ending it on 2022-01-01 instead would be rejected.
                    if (curPosStartDate.before(tempPosStartDate)) {
                        // 当前区间在该记录之前：结束日期必须早于该记录的开始日期
                        if (!curPosEndDate.before(tempPosStartDate)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                            return;
                        }
                    } else if (curPosStartDate.after(tempPosStartDate)) {
                        // 当前区间在该记录之后：开始日期必须晚于该记录的结束日期
                        // As with the latest record, one with no end date is open and does not block.
                        if (null != tempPosEndDate && !curPosStartDate.after(tempPosEndDate)) {
                            // A start date equal to the stored end date counts as overlap, because
                            // both intervals include their end points.
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                            return;
                        }
                    } else {
                        // 开始日期或结束日期相同均视为重叠
                        if (curPosStartDate.equals(tempPosStartDate)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                            return;
                        } else if (curPosEndDate.equals(tempPosEndDate)) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("在同一时间段, 计薪人员只能有一个主任职", "EmpPosInfoSaveValidator_8", "swc-hsas-opplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }
        }
    }
}
