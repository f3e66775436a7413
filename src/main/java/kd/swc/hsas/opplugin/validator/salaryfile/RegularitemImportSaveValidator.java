/*
 * Checks imported salary file records and their entry rows of regular income and deduction items
 * before they are saved. After the managing organisation check, it runs one query for every salary
 * item id referenced in the batch and keeps each item's level-2 insurance category, keyed by id.
 * It then walks each record's entry rows, numbered from 1, and runs per-row checks on the item,
 * amount, category against row type, date order and item region. Each row's item number is also
 * collected into a per-record map. Duplicates are reported only after every row of that record has
 * been seen, because the map must be complete first.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.SalaryFileConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬档案经常性收入扣减引入保存时校验器
 *
 */
public class RegularitemImportSaveValidator extends AbstractSalaryFileImportSaveValidator{

    @Override
    public void validate() {
        // The category map is built once for the whole batch here, before the row loop, so the
        // item query is not repeated for each row.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //校验薪酬档案管理组织
        super.verifyPermOrgs(dataEntities);
        // 获取薪酬项目所属险种类别
        Map<String, Long> salaryItemStruInsCategoryRel = getSalaryItemDyobjs(dataEntities);

        //校验是否存在重复薪酬项目
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            // The file number is only used to build error message text.
            String salaryFileNumber = dataObject.getString("salaryfile.number");
            DynamicObjectCollection entryColl = dataObject.getDynamicObjectCollection("entryentity");
            // Row numbers start at 1 so that messages match the row numbers the user sees.
            int rowIndex= 1;
            // 保存重复的薪酬项目
            // Map<薪酬项目编码,薪酬项目出现行>
            Map<String,List<Integer>> salaryItemRowMap = new HashMap<>(16);
            for(DynamicObject entryDyObj : entryColl) {
                DynamicObject salaryitemObj = entryDyObj.getDynamicObject("salaryitem");
                // Stays null when the row has no item or the item has no number, and that null is
                // passed on to the checks below.
                String salaryItemNumber = null;
                if(salaryitemObj != null){
                    Object salaryitemNumberObj = salaryitemObj.get("number");
                    salaryItemNumber = salaryitemNumberObj == null ? null : salaryitemNumberObj.toString();
                }
                // May be null, and verifyAmount treats null the same as zero.
                BigDecimal amount = entryDyObj.getBigDecimal("amount");
                //校验薪酬档案分录中薪酬项目是否重复
                super.verifyDuplicateSalaryitem(dataEntity, salaryItemNumber, salaryItemRowMap, rowIndex);
                //校验薪酬档案分录中薪酬项目是否有异常
                verifySalaryitemType(salaryItemMap, dataEntity, salaryItemNumber, rowIndex, salaryFileNumber);
                //校验分录中金额大于0
                verifyAmount(dataEntity, amount, salaryFileNumber, rowIndex);

                //校验薪酬项目所属险种类别与分录中类型是否匹配
                validateSalaryItem(dataEntity, entryDyObj, salaryItemStruInsCategoryRel, rowIndex, salaryFileNumber);

                //校验结束日期必须晚于开始日期
                validateStartAndEndDate(dataEntity, entryDyObj, salaryFileNumber, rowIndex);

                //校验薪酬项目的归属地区
                super.verifySalaryitemArear(dataEntity, salaryitemObj, salaryFileNumber, rowIndex);
                // Incremented only after all checks, so every check on one row reports the same
                // row number; rows without an item still advance it.
                rowIndex++;
            }
            //薪酬项目重复提示
            printDuplicateSalaryitemError(dataEntity, salaryItemRowMap, salaryFileNumber);
        }
    }

    /**
     * 校验薪酬项目所属险种类别与分录中类型是否匹配
     *
     * @param dataEntity：数据对象
     * @param entryentity：分录对象
     * @param salaryItemStruInsCategoryRel：薪酬项目-险种分类关系
     * @param rowIndex：当前行
     * @param salaryFileNumber：档案编号
     */
    private void validateSalaryItem(ExtendedDataEntity dataEntity, DynamicObject entryentity, Map<String, Long> salaryItemStruInsCategoryRel, int rowIndex, String salaryFileNumber) {
        // 当前薪酬项目所属险种类别
        String salaryItemId = entryentity.getString("salaryitem.id");
        // An item the query did not return has no entry in the map, so its row skips both category
        // checks.
        Long struInsCategoryId = salaryItemStruInsCategoryRel.get(salaryItemId);
        if (null != struInsCategoryId) {
            // 非个人收入/个人扣减的薪酬项目不允许引入
            if (!struInsCategoryId.equals(SalaryFileConstants.INDIVIDUAL_INCOME) && !struInsCategoryId.equals(SalaryFileConstants.INDIVIDUAL_DEDUCTION)) {
                // An ordinary error, not a fatal one, so later checks on the same row still run.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目（%s）不是个人收入或个人扣减",
                        "RegularitemImportSaveValidator_13", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex, entryentity.getString("salaryitem.name")));
            } else {
                // 当前行薪酬项目所属险种类别和当前行薪酬项目归类要匹配
                validateSalaryItemAndType(dataEntity, entryentity, struInsCategoryId, rowIndex, salaryFileNumber);
            }
        }
    }

    /**
     * Only two pairs pass: row type "0" with the individual income category, or row type "1" with
     * the individual deduction category. For example, type "1" with the income category makes both
     * halves of the condition true, so an error is added.
     */
    private void validateSalaryItemAndType(ExtendedDataEntity dataEntity, DynamicObject entryentity, Long struInsCategoryId, int rowIndex, String salaryFileNumber) {
        // 当前行薪酬项目归类
        String type = entryentity.getString("type");
        // By De Morgan's law, this reads as "not (type 0 and income) and not (type 1 and
        // deduction)".
        if ((!SWCStringUtils.equals(type, "0")
                || !struInsCategoryId.equals(SalaryFileConstants.INDIVIDUAL_INCOME))
                && (!SWCStringUtils.equals(type, "1")
                        || !struInsCategoryId.equals(SalaryFileConstants.INDIVIDUAL_DEDUCTION))) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 类型与薪酬项目（%s）分类不匹配",
                    "RegularitemImportSaveValidator_14", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex, entryentity.getString("salaryitem.name")));
        }
    }

    /**
     * 获取薪酬项目所属险种类别
     *
     * @param dataEntities：数据实体
     */
    private Map<String, Long> getSalaryItemDyobjs(ExtendedDataEntity[] dataEntities) {
        Map<String, Long> salaryItemStruInsCategoryRel = new HashMap<>(16);
        //所有引薪数据中唯一薪酬项目(id)
        Set<String> salaryItemIds = new HashSet<>(16);
        //遍历引薪数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyobj = dataEntity.getDataEntity();
            DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection("entryentity");
            // A record without an entry collection adds no ids.
            if (null != entryentities) {
                // Collecting into a Set collapses items that repeat across rows and records, so
                // each id is queried only once.
                salaryItemIds.addAll(entryentities.stream().map(entryentity -> entryentity.getString("salaryitem.id")).collect(Collectors.toSet()));
            }
        }
        // The query reads hsbs_salaryitem, selecting only the id and the level-2 insurance
        // category of the structure tag.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] salaryItemDyobjs = serviceHelper.query("id, struinstag.struinscategoryl2",
                new QFilter[]{
                        new QFilter("id", "in", salaryItemIds)
                });
        for (DynamicObject salaryItemDyobj : salaryItemDyobjs) {
            // The key is the id as a string so that it matches the getString("salaryitem.id")
            // lookup in validateSalaryItem; a Long key would never match.
            salaryItemStruInsCategoryRel.put(salaryItemDyobj.getString("id"), salaryItemDyobj.getLong("struinstag.struinscategoryl2.id"));
        }
        return salaryItemStruInsCategoryRel;
    }

    /**
     * 校验开始和结束日期
     */
    private void validateStartAndEndDate(ExtendedDataEntity dataEntity, DynamicObject entryentity, String salaryFileNumber, int rowIndex) {
        if (null != entryentity) {
            Date startDate = entryentity.getDate("startdate");
            Date endDate = entryentity.getDate("enddate");
            // When either date is missing, the order check is skipped.
            if (null != startDate && null != endDate
            ) {
                // Equal dates also fail, because after() is strict; a row with start equal to end
                // gets this error.
                if (!endDate.after(startDate)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 结束日期不能早于或等于开始日期", "RegularItemValidator_0", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex));
                }
            }
        }
    }

    /**
     * 校验薪酬项目是否合法
     *
     * @param salaryItemMap         薪酬项目map
     * @param dataEntity            薪酬档案对象
     * @param salaryItemNumber      薪酬项目编码
     * @param rowIndex              第几行
     * @param salaryFileNumber      档案编号
     */
    private void verifySalaryitemType(Map<String, DynamicObject> salaryItemMap, ExtendedDataEntity dataEntity, String salaryItemNumber, int rowIndex, String salaryFileNumber) {
        // If the number is not in the map, including a null number, the row gets the fatal
        // amount-type error. If the number is found but enable is "0", it gets the fatal disabled
        // error.
        DynamicObject dynamicObject = salaryItemMap.get(salaryItemNumber);
        if (dynamicObject != null) {
            String enable = dynamicObject.getString("enable");
            if (SWCStringUtils.equals(enable, "0")) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s已禁用,不支持引入 ", "RegularitemImportSaveValidator_1", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex, salaryItemNumber);
                addFatalErrorMessage(dataEntity, errorMsg);
            }
        } else {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s只允许引入金额类型项目 ", "RegularitemImportSaveValidator_2", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex, salaryItemNumber);
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 校验金额数据值是否合法
     */
    private void verifyAmount(ExtendedDataEntity dataEntity, BigDecimal amount, String salaryFileNumber, int rowIndex) {
        // Null and zero both go to the else branch and get the same "must be greater than 0"
        // message.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
            // A negative amount is flagged here, but the length and scale checks below still run
            // on it.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 引入金额必须大于0", "RegularitemImportSaveValidator_3", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex);
                addFatalErrorMessage(dataEntity, errorMsg);
            }
            // 取整数部分,判断整数位长度
            // setScale设置数值精度,获取的是一个新对象
            int dataLength = String.valueOf(amount.setScale(0, BigDecimal.ROUND_DOWN)).length();
            // 整数位长度超过13位
            if (dataLength > 13) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 金额的值长度超长，整数位最长为13位，请修改",
                        "RegularitemImportSaveValidator_4",
                        "swc-hsas-opplugin",
                        new Object[]{}), salaryFileNumber, rowIndex);
                addFatalErrorMessage(dataEntity, errorMsg);
            }
            // Scale counts stored fraction digits, including trailing zeros, so 1.500 has scale 3
            // and fails even though its value has only one decimal place.
            int scale = amount.scale();
            // 小数位数长度超过2位
            if (scale > 2) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 金额的小数位只能输入2位小数，请修改",
                        "RegularitemImportSaveValidator_8",
                        "swc-hsas-opplugin",
                        new Object[]{}), salaryFileNumber, rowIndex);
                addFatalErrorMessage(dataEntity, errorMsg);
            }
        } else {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 引入金额必须大于0", "RegularitemImportSaveValidator_3", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber, rowIndex);
            addFatalErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 循环结束的公共错误提示
     */
    private void printDuplicateSalaryitemError(ExtendedDataEntity entry, Map<String, List<Integer>> salaryItemRowMap, String salaryFileNumber) {
        // One message is produced for each item number that appears on more than one row.
        salaryItemRowMap.forEach((salaryItemNumber, errorIndexs) -> {
            if (errorIndexs != null && errorIndexs.size() != 1) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(String.format(ResManager.loadKDString("薪酬档案编号：%s的经常性收入扣减", "RegularitemImportSaveValidator_9", "swc-hsas-opplugin", new Object[]{}), salaryFileNumber));
                int size = errorIndexs.size();
                // Rows [2, 5, 7] become "第2行和第5行和第7行": every index except the last is followed by
                // "和".
                for (int i = 0; i < size; i++) {
                    if (i != size - 1) {
                        errorMsg.append(String.format(ResManager.loadKDString("第%s行和",
                                "RegularitemImportSaveValidator_10",
                                "swc-hsas-opplugin",
                                new Object[]{}), errorIndexs.get(i)));
                    } else {
                        errorMsg.append(String.format(ResManager.loadKDString("第%s行",
                                "RegularitemImportSaveValidator_11",
                                "swc-hsas-opplugin",
                                new Object[]{}), errorIndexs.get(i)));
                    }
                }
                errorMsg.append(String.format(ResManager.loadKDString("分录,薪酬项目(%s)重复,请调整",
                        "RegularitemImportSaveValidator_12",
                        "swc-hsas-opplugin",
                        new Object[]{}), salaryItemNumber));
                // An ordinary error, attached once to the record rather than to each duplicated
                // row.
                addErrorMessage(entry, errorMsg.toString());
            }
        });
    }
}
