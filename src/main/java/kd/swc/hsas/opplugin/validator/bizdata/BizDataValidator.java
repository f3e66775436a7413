/*
 * Validates payroll business-data records for the save, file and unaudit operations, and adds a
 * fatal message to each offending record instead of throwing. validate picks a check by operation
 * key. Save either checks values that are already typed, or, when the save option variable is not
 * "true", sends records to importValidator, which parses the raw text value by the item's data
 * type. Both value paths resolve person names through getPersonNameMap, which makes one
 * hsas_person query, and both end with checkEffectiveDate. Filing checks only bill status, and
 * unaudit blocks records that hsas_calbizdatarel already references.
 */
package kd.swc.hsas.opplugin.validator.bizdata;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务数据-操作校验
 */
public class BizDataValidator extends SWCDataBaseValidator {

    /**
     * Dispatches on the exact, case-sensitive operation key; any other key runs no checks at all.
     */
    @Override
    public void validate() {
        // 获取当前操作
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
                saveValidator(dataEntities);
                break;
            case "file":
                fileValidator(dataEntities);
                break;
            case "unaudit":
                unAuditValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Checks typed field values (textvalue, longvalue, decimalvalue) against the business item's
     * limits when the caller marked the operation as a real save.
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        Map<String, String> variables = this.getOption().getVariables();
        // save 变量不为 true 时按引入数据规则校验
        String isSave = variables.get("save");
        // A missing save variable, or any text other than "true", makes the batch go through the
        // import rules, which parse textvalue instead.
        if (!StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            importValidator();
            return;
        }
        // Names for salary-file records are loaded once for the whole batch, so the loop needs no
        // query per record.
        Map<Long, String> personNameMap = getPersonNameMap(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            long dataTypeId = bizItem.getLong("datatype.id");
            String personName = null;
            // Items with apply level "2" take the name from the salary file's person through the
            // prefetched map; other levels read the record's own person. An id missing from the
            // map gives null, which MessageFormat prints as "null".
            if (SWCStringUtils.equals(data.getString("bizitem.applylevel"), "2")) {
                personName = personNameMap.get(data.getLong("salaryfile.person.id"));
            } else {
                personName = data.getString("person.name");
            }
            String bizItemName = data.getString("bizitem.name");
            // 数据类型：1030 文本，1040 整数，1010 数值
            if (dataTypeId == 1030L) {
                String value = data.getString("textvalue");
                int dataLength = bizItem.getInt("datalength");
                if (value.length() > dataLength) {
                    String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值不可大于在业务项目的数据长度", "BizDataValidator_0",
                            "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            } else if (dataTypeId == 1040L) {
                long value = data.getLong("longvalue");
                BigDecimal minValue = bizItem.getBigDecimal("minvalue");
                BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
                // Both bounds are inclusive, but longValue drops any fraction: a minvalue of 1.5
                // becomes 1, so an integer value of 1 passes.
                if (minValue.longValue() > value || maxValue.longValue() < value) {
                    String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值需在业务项目的最小输入值和最大输入值内", "BizDataValidator_1",
                            "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            } else if (dataTypeId == 1010L) {
                BigDecimal value = data.getBigDecimal("decimalvalue");
                BigDecimal minValue = bizItem.getBigDecimal("minvalue");
                BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
                // compareTo ignores scale and both bounds are inclusive, so with maxvalue 100 a
                // value of 100.00 passes and 100.01 fails.
                if (minValue.compareTo(value) > 0 || maxValue.compareTo(value) < 0) {
                    String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值需在业务项目的最小输入值和最大输入值内", "BizDataValidator_1",
                            "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            }
            // Reached only by records that passed their value check, because every failure above
            // uses continue.
            checkEffectiveDate(dataEntity, personName, bizItemName);
        }
    }

    /**
     * Collects the salary-file person id of each record whose apply level is non-null, then
     * fetches id and name for all of them in one IN query.
     */
    private Map<Long, String> getPersonNameMap(ExtendedDataEntity[] dataEntities) {
        List<Long> personIdList = Arrays.stream(dataEntities)
                .filter(dataEntity -> dataEntity.getDataEntity().getString("bizitem.applylevel") != null)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("salaryfile.person.id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_person");
        DynamicObjectCollection persons = helper.queryOriginalCollection("id,name",
                new QFilter[]{new QFilter("id", "in", personIdList)});
        // With no matching persons the map is empty, so later lookups return null rather than
        // failing.
        if (CollectionUtils.isEmpty(persons)) {
            return new HashMap<>(0);
        }
        // Keys are the ids returned by the query, which come from the id field itself.
        return persons.stream()
                .collect(Collectors.toMap(person -> person.getLong("id"), person -> person.getString("name")));
    }

    /**
     * Reads the dataEntities field that the validator inherits, not a parameter, and validates the
     * raw textvalue that the import supplied.
     */
    private void importValidator() {
        Map<Long, String> personNameMap = getPersonNameMap(dataEntities);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String applyLevel = bizItem.getString("applylevel");
            String bizItemName = data.getString("bizitem.name");
            // Apply level "2" requires a salary file, and every other level requires a person. A
            // record missing the one it needs gets the template-mismatch message and skips all
            // further checks.
            if (SWCStringUtils.equals(applyLevel, "2")) {
                if (data.getDynamicObject("salaryfile") == null) {
                    String errorMsg = ResManager.loadKDString("\"{0}\"请按业务项目的适用级别（计薪人员、发薪档案）选择引入模板填写引入的业务数据", "BizDataValidator_9",
                            "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            } else {
                if (data.getDynamicObject("person") == null) {
                    String errorMsg = ResManager.loadKDString("\"{0}\"请按业务项目的适用级别（计薪人员、发薪档案）选择引入模板填写引入的业务数据", "BizDataValidator_9",
                            "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            }
            // The name source follows the same apply-level rule as saveValidator, here read
            // through the record's bizitem path.
            String personName = null;
            if (SWCStringUtils.equals(data.getString("bizitem.applylevel"), "2")) {
                personName = personNameMap.get(data.getLong("salaryfile.person.id"));
            } else {
                personName = data.getString("person.name");
            }
            long dataTypeId = bizItem.getLong("datatype.id");
            String strValue = data.getString("textvalue");
            // An empty value gives a single message, and then neither the type checks nor the
            // effective-date check run.
            if (SWCStringUtils.isEmpty(strValue)) {
                String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值不可为空", "BizDataValidator_2", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                // 数据类型：1030 文本，1040 整数，1010 数值，1060 是/否，1050 日期
                if (dataTypeId == 1030L) {
                    int dataLength = bizItem.getInt("datalength");
                    if (strValue.length() > dataLength) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值不可大于在业务项目的数据长度", "BizDataValidator_0",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                } else if (dataTypeId == 1040L) {
                    BigDecimal minValue = bizItem.getBigDecimal("minvalue");
                    BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
                    long value = 0;
                    try {
                        // A decimal point is rejected before parsing. Together with the catch
                        // below, input such as "3.5", "12a" or a number outside the long range
                        // gives the integer-format message and skips the date check.
                        if (strValue.contains(".")) {
                            String errorMsg = ResManager.loadKDString("{0}的\"{1}\"数据类型为整数，请按格式填写值内容", "BizDataValidator_3",
                                    "swc-hsas-opplugin");
                            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                            continue;
                        }
                        value = Long.parseLong(strValue);
                    } catch (Exception e) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"数据类型为整数，请按格式填写值内容", "BizDataValidator_3",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    // With minvalue 1 and maxvalue 10, "12" parses to 12; 1 > 12 is false but 10 <
                    // 12 is true, so the range message is added.
                    if (minValue.longValue() > value || maxValue.longValue() < value) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值需在业务项目的最小输入值和最大输入值内", "BizDataValidator_1",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                } else if (dataTypeId == 1010L) {
                    BigDecimal value = null;
                    try {
                        // Any form that BigDecimal accepts is allowed, including exponent
                        // notation: "1e3" parses to 1000 and is range-checked as that.
                        value = new BigDecimal(strValue);
                    } catch (Exception e) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"数据类型为数值，请按格式填写值内容", "BizDataValidator_10",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                    BigDecimal minValue = bizItem.getBigDecimal("minvalue");
                    BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
                    if (minValue.compareTo(value) > 0 || maxValue.compareTo(value) < 0) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值需在业务项目的最小输入值和最大输入值内", "BizDataValidator_1",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                } else if (dataTypeId == 1060L) {
                    // The yes/no words are loaded in the current language, so the input must match
                    // one of those localized strings exactly.
                    String trueValue = ResManager.loadKDString("是", "BizDataValidator_4", "swc-hsas-opplugin");
                    String falseValue = ResManager.loadKDString("否", "BizDataValidator_5", "swc-hsas-opplugin");
                    if (!SWCStringUtils.equals(trueValue, strValue) && !SWCStringUtils.equals(falseValue, strValue)) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"的值请输入{2}或{3}", "BizDataValidator_6",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName, trueValue, falseValue);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                } else if (dataTypeId == 1050L) {
                    try {
                        // The parsed date is discarded; only whether parsing in yyyy-MM-dd
                        // succeeds matters.
                        SWCDateTimeUtils.parseDate(strValue, "yyyy-MM-dd");
                    } catch (Exception exception) {
                        String errorMsg = ResManager.loadKDString("{0}的\"{1}\"数据类型为日期，填写格式为2020-01-01", "BizDataValidator_7",
                                "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                }
                // This runs after every non-empty value unless a parse failure or a missing person
                // or salary file already moved on to the next record. A record that fails a
                // length, range, yes/no or date check can therefore get a second message here.
                checkEffectiveDate(dataEntity, personName, bizItemName);
            }
        }
    }

    /**
     * Allows filing only for records whose bill status is exactly "C"; the message asks for the
     * audited state.
     */
    private void fileValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String billStatus = data.getString("billstatus");
            // A null or any other status fails, and each failing record gets its own message.
            if (!SWCStringUtils.equals(billStatus, "C")) {
                String personName = data.getString("person.name");
                String bizItemName = data.getString("bizitem.name");
                String errorMsg = ResManager.loadKDString("{0}的\"{1}\"业务数据审核状态必须为已审核才能归档", "BizDataValidator_8",
                        "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Fails a record only when the start date (bsed) is strictly after the end date (bsled); equal
     * dates pass, and a start one day after the end fails.
     */
    private void checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        DynamicObject data = dataEntity.getDataEntity();
        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");
        if (bsed.after(bsled)) {
            String errorMsg = ResManager.loadKDString("{0}的\"{1}\"失效日期不可小于生效日期", "BizDataValidator_11",
                    "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
    }

    /**
     * Blocks unaudit for any record whose id appears as bizdataid in hsas_calbizdatarel; the
     * message says it is already referenced by a calculation task.
     */
    private void unAuditValidator(ExtendedDataEntity[] dataEntities) {
        // All ids in the batch go into one IN query, so this takes a single round trip however
        // many records are selected.
        List<Long> billIdList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper calBizDataRelHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
        DynamicObjectCollection calBizDataRels = calBizDataRelHelper.queryOriginalCollection("bizdataid",
                new QFilter[]{new QFilter("bizdataid", "in", billIdList)});
        // When no relation rows match, every record in the batch may be unaudited.
        if (CollectionUtils.isEmpty(calBizDataRels)) {
            return;
        }
        List<Long> usedBillIdList = calBizDataRels.stream()
                .map(calBizDataRel -> calBizDataRel.getLong("bizdataid")).collect(Collectors.toList());
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dynamicObject = data.getDataEntity();
            String personName = dynamicObject.getString("person.name");
            String bizItemName = dynamicObject.getString("bizitem.name");
            long id = dynamicObject.getLong("id");
            // Each record is checked on its own, so only the referenced records in a mixed batch
            // are blocked.
            if (usedBillIdList.contains(id)) {
                String errorMsg = ResManager.loadKDString("{0}的\"{1}\"业务数据已被核算任务引用，不允许反审核", "BizDataValidator_12",
                        "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(data, errorMsg, ErrorLevel.FatalError);
            }
        }

    }

}
