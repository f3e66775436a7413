/*
 * Validates salary standard rows brought in by import before they are saved. After an organisation
 * permission check on all entities, each entity's entries are walked in order with a 1-based row
 * number that every message quotes. Each entry is checked for repeated items, item type, amount,
 * salary grade length, item area and the country of its pay frequency. Frequency countries are
 * looked up once per entity before the loop, while repeated items are collected in a map during
 * the loop and reported together after it. The checks on an entry are independent, so one entry
 * can yield several messages.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalarystruImportSaveValidator extends AbstractSalaryFileImportSaveValidator {
    private static final String AMOUNT = "amount";
    private static final String ISFIXEDITEM = "isfixeditem";
    private static final String SALARYGRADE = "salarygrade";
    private static final String SALARY_FILE_NUMBER = "salaryfile.number";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        super.verifyPermOrgs(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The payroll group's country, read once per entity, is the reference that every
            // entry's frequency country must match.
            long countryId = dataEntity.getLong("salaryfile.payrollgroup.country.id");
            String salaryFileNumber = dataEntity.getString(SALARY_FILE_NUMBER);
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            // salaryItemRowMap is passed to verifyDuplicateSalaryitem for each entry and read
            // afterwards by printDuplicateSalaryitemError, which treats each value as the row
            // numbers sharing one item number.
            Map<String, List<Integer>> salaryItemRowMap = new HashMap(4);
            int rowIndex = 1;
            // One query covers all entries of this entity, so the per-row frequency check only
            // reads the map.
            Map<Long, Long> calFrequencyCountryMap = queryCalFrequencyCountry(entryColl);
            for (DynamicObject entryDyObj : entryColl) {
                DynamicObject salaryitemObj = entryDyObj.getDynamicObject(
                        "salaryitem");
                String salaryItemNumber = null;
                // An entry without a salary item leaves the number null, and that null is still
                // passed to every check below.
                if (salaryitemObj != null) {
                    Object salaryitemNumberObj = salaryitemObj.get("number");
                    salaryItemNumber = (salaryitemNumberObj == null ? null : salaryitemNumberObj.toString());
                }
                BigDecimal amount = entryDyObj.getBigDecimal(AMOUNT);

                super.verifyDuplicateSalaryitem(extendedDataEntity, salaryItemNumber, salaryItemRowMap, rowIndex);
                verifySalaryitemType(salaryItemMap, extendedDataEntity, salaryItemNumber, rowIndex,
                        salaryFileNumber);
                this.verifyAmount(extendedDataEntity,
                        amount,
                        salaryFileNumber, rowIndex);
                this.verifySalaryGrade(extendedDataEntity, entryDyObj, salaryFileNumber, rowIndex);
                super.verifySalaryitemArear(extendedDataEntity, salaryitemObj, salaryFileNumber, rowIndex);
                verifyCalFrequency(extendedDataEntity, entryDyObj.getLong("calfrequency.id"), countryId, calFrequencyCountryMap);
                // rowIndex advances for every entry, failing ones included, so the numbers match
                // each entry's position in the collection.
                rowIndex++;
            }
            // Duplicates can be reported only once all rows are known, which is why this runs
            // after the loop.
            this.printDuplicateSalaryitemError(extendedDataEntity, salaryItemRowMap, salaryFileNumber);
        }
    }

    private void verifyCalFrequency(ExtendedDataEntity extendedDataEntity,
                                    Long calFrequencyId,
                                    long countryId,
                                    Map<Long, Long> calFrequencyCountryMap) {
        // 薪资标准的 薪资周期 国家地区 ！= 0 && 薪资标准的 薪资周期 国家地区 ！= 薪资核算组 国家地区 -> 异常
        long calFrequencyCountryId = calFrequencyCountryMap.getOrDefault(calFrequencyId, 0L);
        // A frequency country id of 0 (also for a missing or unknown frequency) means the frequency
        // is not tied to any country and is accepted for any payroll group. Any other country must
        // equal the payroll group's country.
        if (calFrequencyCountryId != 0 && calFrequencyCountryId != countryId) {
            // For example, a frequency tied to country 5 fails on a file whose payroll group has
            // country 7, while a frequency with country 0 passes.
            String errorMsg = ResManager.loadKDString(
                    "薪资标准周期（频度）所属国家地区与该个人发薪档案的薪资核算组所属国家地区不同",
                    "AbstractSalaryFileImportSaveValidator_6",
                    "swc-hsas-opplugin");
            addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 薪资标准周期 将对应的国家查询出来
     *
     * @param entryColl 分录信息
     * @return 周期和国家一对一的map
     */
    private Map<Long, Long> queryCalFrequencyCountry(DynamicObjectCollection entryColl) {
        // Frequency ids are gathered from every entry, repeats included, and used in a single in
        // filter.
        List<Long> calFrequencyIds = new ArrayList(entryColl.size());
        for (DynamicObject entryDyObj : entryColl) {
            calFrequencyIds.add(entryDyObj.getLong("calfrequency.id"));
        }
        QFilter filter = new QFilter("id", "in", calFrequencyIds);
        Map<Long, Long> result = new HashMap(entryColl.size());
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
        // Only id and country.id are read. A frequency id that is not found is absent from the
        // result, so the getOrDefault in verifyCalFrequency yields 0 and the entry passes.
        DynamicObjectCollection dynamicObjectCollection = swcDataServiceHelper.queryOriginalCollection("id,country.id", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            result.put(dynamicObject.getLong("id"), dynamicObject.getLong("country.id"));
        }
        return result;
    }

    private void verifySalaryitemType(Map<String, DynamicObject> salaryItemMap,
                                      ExtendedDataEntity entry,
                                      String salaryItemNumber,
                                      int index,
                                      String salaryFileNumber) {
        // The item is looked up by number in salaryItemMap; an item that is not present gets the
        // same message as a non-fixed item.
        DynamicObject dynamicObject = salaryItemMap.get(salaryItemNumber);

        if (Objects.nonNull(dynamicObject)) {
            String enable = dynamicObject.getString("enable");
            String isfixeditem = dynamicObject.getString("isfixeditem");
            // The enabled and fixed-item checks are independent, so a disabled item that is also
            // not fixed gets two messages.
            if (SWCStringUtils.equals(enable, "0")) {
                String errorMsg =
                        String.format(
                                ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s已禁用,不支持引入 ",
                                        "SalarystruImportSaveValidator_1",
                                        "swc-hsas-opplugin"),
                                salaryFileNumber, index, salaryItemNumber);
                addFatalErrorMessage(entry, errorMsg);
            }
            // Any isfixeditem value other than 1, including an empty one, is rejected.
            if (!SWCStringUtils.equals(isfixeditem, "1")) {
                String errorMsg =
                        String.format(
                                ResManager.loadKDString(
                                        "薪酬档案编号：%s的第%s行分录 薪酬项目:%s只允许引入固定项目且金额类型项目 ",
                                        "SalarystruImportSaveValidator_2",
                                        "swc-hsas-opplugin"),
                                salaryFileNumber, index, salaryItemNumber);
                addFatalErrorMessage(entry, errorMsg);
            }
        } else {
            String errorMsg =
                    String.format(
                            ResManager.loadKDString(
                                    "薪酬档案编号：%s的第%s行分录 薪酬项目:%s只允许引入固定项目且金额类型项目 ",
                                    "SalarystruImportSaveValidator_2",
                                    "swc-hsas-opplugin"),
                            salaryFileNumber, index, salaryItemNumber);
            addFatalErrorMessage(entry, errorMsg);
        }
    }

    private void verifyAmount(ExtendedDataEntity entry,
                              BigDecimal amountObj,
                              String salaryFileNumber,
                              int index) {
        // A null or zero amount is reported and the method returns at once, so the later checks
        // never see a null.
        if (amountObj == null || amountObj.compareTo(BigDecimal.ZERO) == 0) {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 引入金额必须大于0", "SalarystruImportSaveValidator_3", "swc-hsas-opplugin"), salaryFileNumber, index);
            addFatalErrorMessage(entry, errorMsg);
            return;
        }
        // Negative amounts get the same message, but the method goes on, so the length and scale
        // checks can add more messages for the same entry.
        if (amountObj.compareTo(BigDecimal.ZERO) <= 0) {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 引入金额必须大于0", "SalarystruImportSaveValidator_3", "swc-hsas-opplugin"), salaryFileNumber, index);
            addFatalErrorMessage(entry, errorMsg);
        }
        // Truncating to scale 0 keeps only the integer digits; for example, 12345678901234.56
        // becomes 12345678901234, whose length of 14 exceeds 13. A minus sign also counts toward
        // the length.
        int dataLength = String.valueOf(amountObj.setScale(0, BigDecimal.ROUND_DOWN)).length();
        if (dataLength > 13) {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 金额的值长度超长，整数位最长为13位，请修改", "SalarystruImportSaveValidator_4", "swc-hsas-opplugin"), salaryFileNumber, index);
            addFatalErrorMessage(entry, errorMsg);
        }

        // scale counts stored decimal places, trailing zeros included, so 10.5 passes while 10.500
        // and 10.005 both have scale 3 and fail.
        int scale = amountObj.scale();
        if (scale > 2) {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 金额的小数位只能输入2位小数，请修改", "SalarystruImportSaveValidator_5", "swc-hsas-opplugin"), salaryFileNumber, index);
            addFatalErrorMessage(entry, errorMsg);
        }
    }

    private void verifySalaryGrade(ExtendedDataEntity entry,
                                   DynamicObject entryDyObj,
                                   String salaryFileNumber,
                                   int index) {
        String salaryGrade = entryDyObj.getString(SALARYGRADE);
        // Empty grades are allowed; only a grade longer than 255 characters is rejected.
        if (SWCStringUtils.isNotEmpty(salaryGrade) && salaryGrade.length() > 255) {
            String errorMsg =
                    String.format(
                            ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 工资级别内容过长应不超过255个字", "SalarystruImportSaveValidator_6", "swc-hsas-opplugin"), salaryFileNumber, index);
            addFatalErrorMessage(entry, errorMsg);
        }
    }

    private void printDuplicateSalaryitemError(ExtendedDataEntity entry,
                                               Map<String, List<Integer>> salaryItemRowMap,
                                               String salaryFileNumber) {
        salaryItemRowMap.forEach(
                (salaryItemNumber, errorIndexs) -> {
                    // An item seen on only one row is not a duplicate, and a null list is skipped
                    // as well.
                    if (errorIndexs == null || errorIndexs.size() == 1) {
                        return;
                    }
                    StringBuilder errorMsg = new StringBuilder();
                    errorMsg.append(
                            String.format(
                                    ResManager.loadKDString("薪酬档案编号：%s的固定薪资", "SalarystruImportSaveValidator_7",
                                            "swc-hsas-opplugin"),
                                    salaryFileNumber));
                    int size = errorIndexs.size();
                    // Rows are joined in list order, and each one except the last is followed by
                    // the joining text, so rows 2, 5 and 8 read as row 2 and row 5 and row 8 in
                    // one message.
                    for (int i = 0; i < size; i++) {
                        if (i != size - 1) {
                            errorMsg.append(
                                    String.format(
                                            ResManager.loadKDString("第%s行和", "SalarystruImportSaveValidator_8",
                                                    "swc-hsas-opplugin"),
                                            errorIndexs.get(i)));
                        } else {
                            errorMsg.append(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "第%s行",
                                                    "SalarystruImportSaveValidator_9",
                                                    "swc-hsas-opplugin"),
                                            errorIndexs.get(i)));
                        }
                    }
                    errorMsg.append(
                            String.format(
                                    ResManager.loadKDString("分录,薪酬项目(%s)重复,请调整", "SalarystruImportSaveValidator_10",
                                            "swc-hsas-opplugin"),
                                    salaryItemNumber));
                    // One message per repeated item number is added to the entity, listing every
                    // row that carries it.
                    addErrorMessage(entry, errorMsg.toString());
                });
    }
}
