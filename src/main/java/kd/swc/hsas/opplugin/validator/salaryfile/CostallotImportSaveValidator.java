/*
 * Validates imported cost-allocation settings of salary files before save, one entity at a time,
 * and reports each problem as a fatal error message. Each message carries the salary file number
 * and, for row checks, a 1-based entry row number. validate walks the "entryentity" rows and runs
 * per-row checks on the fallback flag, salary item, rate and maximum amount, while counting
 * fallback and non-fallback rows and summing rates per salary item number into a map. After the
 * rows, the fallback count picks the aggregate check: with none, every item's rate sum must equal
 * 100; with one, sums may not exceed 100 and at least one other row must exist; more than one is
 * rejected. Checks never stop at the first error, so one entity can collect many messages.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本分摊引入保存校验类
 */
public class CostallotImportSaveValidator extends AbstractSalaryFileImportSaveValidator {
    /**
     * Compared against BigDecimal.compareTo results and used to seed the row counters.
     */
    private static final int ZERO = 0;
    /**
     * Row flag marking the fallback cost center row, which must carry no salary item, rate or
     * amount.
     */
    private static final String ISREVEALDETAIL = "isrevealdetail";
    private static final String ALLOTAMOUNT = "allotamount";
    private static final String ALLOTRATE = "allotrate";
    /**
     * Dotted path reading the number of the referenced salary file; it is used only to build
     * messages.
     */
    private static final String SALARY_FILE_NUMBER = "salaryfile.number";

    @Override
    public void validate() {
        // verifyPermOrgs runs once over the whole batch before any per-entity check.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        super.verifyPermOrgs(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 薪酬档案编号
            String salaryFileNumber = dataEntity.getString(SALARY_FILE_NUMBER);
            //获取分录项
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
            // Keyed by salary item number, holding the running rate sum for this entity; rows
            // without a salary item never enter it.
            Map<String, BigDecimal> salaryItemAndRates = new HashMap<>();
            // 行号从1开始
            int rowIndex = 1;
            // 分录中是兜底的成本中心记录条数
            Integer isRevealDetailQty = ZERO;
            // 分录中非兜底的成本中心记录条数
            Integer isNotRevealDetailQty = ZERO;
            // 承担比例，最高承担金额每一行校验的结果
            boolean isValidate = true;
            // Maps number to display name for the amount-only message; a repeated number is
            // overwritten with the same item's name.
            Map<String, String> salaryItemAndName = new HashMap<>();
            for (DynamicObject entryDyObj : entryColl) {
                // 获取兜底标记
                boolean isRevealdetail = entryDyObj.getBoolean(ISREVEALDETAIL);
                // These two counts decide which aggregate check runs after the loop.
                if (isRevealdetail) {
                    isRevealDetailQty++;
                } else {
                    isNotRevealDetailQty++;
                }
                DynamicObject salaryitemObj = entryDyObj.getDynamicObject("salaryitem");
                // 校验兜底标记和薪酬项目的对应
                this.validateIsRevealDetailAndSalaryItem(salaryitemObj, entryDyObj, salaryFileNumber, extendedDataEntity, rowIndex);
                // 承担比例
                BigDecimal alloctRate = entryDyObj.getBigDecimal(ALLOTRATE);
                // 校验【承担比例】的值长度
                this.verifyAlloctRateScale(extendedDataEntity, salaryFileNumber, rowIndex, alloctRate);
                // Stays null when the row has no salary item, which makes verifySalaryitemType
                // skip the row.
                String salaryitemNumber = null;
                if (salaryitemObj != null) {
                    salaryitemNumber = salaryitemObj.getString("number");
                    //SalaryItemNumberAndRate
                    this.sumUpAlloctRate(salaryitemNumber, alloctRate, salaryItemAndRates);
                    salaryItemAndName.put(salaryitemObj.getString("number"), salaryitemObj.getString("name"));
                }
                // 薪酬项目
                this.verifySalaryitemType(salaryItemMap, extendedDataEntity, salaryitemNumber, rowIndex, salaryFileNumber);
                BigDecimal allotAmount = entryDyObj.getBigDecimal(ALLOTAMOUNT);
                // 校验兜底金额和兜底比例
                boolean isRateAndAmountPass = this.verifyRevealDetial(extendedDataEntity, isRevealdetail, salaryFileNumber, allotAmount, alloctRate, rowIndex);
                // Once any row fails the rate/amount rule the flag stays false; the check itself
                // has already run, so every row still gets its own message.
                isValidate &= isRateAndAmountPass;
                // 校验金额相关属性
                this.verifyAmount(extendedDataEntity, salaryFileNumber, allotAmount, rowIndex);
                //校验引入的薪酬项目属性是否有值
                super.verifySalaryitemArear(extendedDataEntity, salaryitemObj, salaryFileNumber, rowIndex);
                // Advances for every row, failed or not, so messages match the row's 1-based
                // position in the entry.
                rowIndex++;
            }
            // An empty entry collection lands here with empty maps, so the aggregate checks below
            // add no message.
            if (isRevealDetailQty == 0) {
                // 兜底记录只能有一条，没兜底，需要校验每个薪酬项目的承担比例之和是否为100%
                if (isValidate) {
                    // 每一行的承担比例和最高承担金额校验都通过才执行后续的逻辑
                    boolean isPass = this.validateHasAlloctAmountWithAlloctRate(salaryItemAndName, salaryItemAndRates, extendedDataEntity, salaryFileNumber);
                    // Only runs when no item's sum is null or zero, so an amount-only item gets
                    // one message and not also a "less than 100%" one.
                    if (isPass) {
                        // 没兜底，需要校验每个薪酬项目的承担比例之和是否为100%
                        this.validateEverySalaryItemSetAlloctRateEqualToHundred(salaryItemAndRates, extendedDataEntity, salaryFileNumber);
                    }
                }
            } else if (isRevealDetailQty == 1) {
                // 有兜底
                if (isNotRevealDetailQty > 0) {
                    // 每一个薪酬项目的承担比例不能超过100%
                    this.validateEverySalaryItemSetAlloctRateLessThanOrEqualToHundred(extendedDataEntity, salaryItemAndRates, salaryFileNumber);
                } else {
                    // Exactly one fallback row and no other rows.
                    this.validateIsOnlyRevealDetailQty(extendedDataEntity);
                }
            } else {
                // Two or more fallback rows; reported once per entity, without a row number.
                this.validateIsRevealDetailQty(extendedDataEntity);
            }
        }
    }

    /**
     * 校验兜底标记和薪酬项目是否对应
     * true的时候，薪酬项目必须为null
     * false的时候，薪酬项目不能为null
     *
     * @param salaryItemDyobj 薪酬项目动态对象
     * @param rowDyobj 分录项
     * @param salaryFileNumber 薪酬档案编号
     * @param dataEntity 数据实体
     * @param rowIndex 当前是第几行记录
     */
    private void validateIsRevealDetailAndSalaryItem(DynamicObject salaryItemDyobj, DynamicObject rowDyobj, String salaryFileNumber, ExtendedDataEntity dataEntity, int rowIndex) {
        // Only adds messages and returns nothing, so a mismatch here never clears isValidate in
        // validate.
        if (rowDyobj.getBoolean(ISREVEALDETAIL)) {
            if (null != salaryItemDyobj) {
                // 兜底，薪酬项目必须为null
                String erroMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s的第%s行分录 兜底的成本中心记录，其薪酬项目应为空",
                        "CostallotImportSaveValidator_0", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
                addFatalErrorMessage(dataEntity, erroMsg);
            }
        } else if (null == salaryItemDyobj) {
            String erroMsg = String.format(ResManager.loadKDString(
                    "薪酬档案编号：%s的第%s行分录 非兜底的成本中心记录，其薪酬项目不能为空",
                    "CostallotImportSaveValidator_1", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            addFatalErrorMessage(dataEntity, erroMsg);
        }
    }
    /**
     * 薪酬项目
     *
     * @param salaryItemMap 薪酬项目
     * @param extendedDataEntity 数据实体
     * @param salaryItemNumber 薪酬项目编码
     * @param rowIndex 当前是第几行记录
     * @param salaryFileNumber 薪酬档案编号
     */
    private void verifySalaryitemType(Map<String, DynamicObject> salaryItemMap, ExtendedDataEntity extendedDataEntity, String salaryItemNumber, int rowIndex, String salaryFileNumber) {
        // Null or empty numbers are skipped; a missing salary item is reported by
        // validateIsRevealDetailAndSalaryItem instead.
        if (SWCStringUtils.isNotEmpty(salaryItemNumber)) {
            // The inherited map is looked up by number: an absent item gives the amount-type
            // message, while a present item whose enable is "0" gives the disabled message.
            DynamicObject dynamicObject = salaryItemMap.get(salaryItemNumber);
            if (dynamicObject != null) {
                String enable = dynamicObject.getString("enable");
                if (SWCStringUtils.equals(enable, "0")) {
                    String errorMsg = String.format(ResManager.loadKDString(
                            "薪酬档案编号：%s的第%s行分录 薪酬项目:%s已禁用,不支持引入",
                            "CostallotImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex, salaryItemNumber);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            } else {
                String errorMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s的第%s行分录 薪酬项目:%s只允许引入金额类型项目 ",
                        "CostallotImportSaveValidator_3", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex, salaryItemNumber);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }


    /**
     * 校验最高承担金额是否大于0以及其整数位、小数位
     * 金额的值长度不能超过13位，有效值显示1-13位，整数位最长为13位，第14位为多余的。小数位只能输出2位小数
     *
     * @param extendedDataEntity 数据实体
     * @param salaryFileNumber 薪酬档案编号
     * @param allotAmount 最高承担金额
     * @param rowIndex 当前是第几行记录
     */
    private void verifyAmount(ExtendedDataEntity extendedDataEntity, String salaryFileNumber, BigDecimal allotAmount, int rowIndex) {
        // Null and zero both count as "not entered" and skip every amount check;
        // verifyRevealDetial decides whether an amount was required.
        if (allotAmount == null || allotAmount.compareTo(BigDecimal.ZERO) == ZERO) {
           return;
        }
        // Only negatives reach here, since zero returned above; checking goes on, so a negative,
        // overlong value gets more than one message.
        if (allotAmount.compareTo(BigDecimal.ZERO) <= 0) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "薪酬档案编号：%s的第%s行分录 引入最高承担金额必须大于0",
                    "CostallotImportSaveValidator_4", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }

        //让java保留足够多整数位，得到整数部分
        int dataLength = String.valueOf(allotAmount.setScale(0, BigDecimal.ROUND_DOWN)).length();
        // 金额的值长度不能超过13位，有效值显示1-13位
        if (dataLength > 13) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "薪酬档案编号：%s的第%s行分录 金额的值长度超长，整数位最长为13位，请修改",
                    "CostallotImportSaveValidator_5", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
        // Scale is that of the BigDecimal as read, so trailing zeros count: 10.125 and 5.000 both
        // have scale 3 and are rejected, while 10.10 has scale 2 and passes.
        int scale = allotAmount.scale();
        // 倒推小数位最多输出2位小数
        if (scale > 2) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "薪酬档案编号：%s的第%s行分录 金额的小数位只能输出2位小数，请修改",
                    "CostallotImportSaveValidator_6", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 将每一个薪酬项目的所有的承担比例汇总
     *
     * @param salaryItemNumber 承担比例对应的薪酬项目编码
     * @param allotrate 承担比例
     * @param salaryItemAndRates 存储承担比例的集合
     */
    private void sumUpAlloctRate(String salaryItemNumber, BigDecimal allotrate, Map<String, BigDecimal> salaryItemAndRates) {
        // Example for one item with rates 30, null, 70: the stored sum goes 30, 30, 100. If the
        // first rate is null, null is stored and the next non-null rate replaces it.
        BigDecimal bdAllotrate = salaryItemAndRates.get(salaryItemNumber);
        // 按薪酬项目的维度累计承担比例是否为100%，累加放在此处进行
        if (bdAllotrate == null) {
            // A missing key and a stored null both land here, so the row's rate, even null,
            // becomes the sum.
            salaryItemAndRates.put(salaryItemNumber, allotrate);
        } else if (allotrate != null) {
            // A later row with an empty rate adds nothing to the sum.
            bdAllotrate = bdAllotrate.add(allotrate);
            salaryItemAndRates.put(salaryItemNumber, bdAllotrate);
        }
    }

    /**
     * 校验兜底的薪酬项目的承担比例（%）与最高承担金额是否为0
     *
     * @param extendedDataEntity 数据实体
     * @param isRevealDetail 兜底标记
     * @param salaryFileNumber 薪酬档案编号
     * @param allotAmount 最高承担金额
     * @param allotrate 承担比例
     * @param rowIndex 当前是第几行记录
     * @return 是否合法
     */
    private boolean verifyRevealDetial(ExtendedDataEntity extendedDataEntity, boolean isRevealDetail, String salaryFileNumber, BigDecimal allotAmount, BigDecimal allotrate, int rowIndex) {
        // Fallback rows fail if either value is nonzero; null and zero are both accepted.
        // Non-fallback rows need exactly one nonzero value: since && binds tighter than ||, the
        // condition below reads "both nonzero or both empty". So rate 50 with amount 1000 fails,
        // both empty fails, and rate 50 alone or amount 1000 alone passes.
        if (isRevealDetail) {
            // 兜底
            if (null != allotrate && BigDecimal.ZERO.compareTo(allotrate) != 0
                    || null != allotAmount && BigDecimal.ZERO.compareTo(allotAmount) != 0) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s的第%s行分录 兜底时，不能录入承担比例和最高承担金额",
                        "CostallotImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                // A false result clears the caller's isValidate, which blocks the sum checks when
                // the entity has no fallback row.
                return false;
            }
        } else if (null != allotrate && allotrate.compareTo(BigDecimal.ZERO) != ZERO
                && null != allotAmount && allotAmount.compareTo(BigDecimal.ZERO) != ZERO
                || (null == allotrate || allotrate.compareTo(BigDecimal.ZERO) == ZERO)
                && (null == allotAmount || allotAmount.compareTo(BigDecimal.ZERO) == ZERO)) {
            //不兜底，承担比例与最高承担金额只能填写一项,或者两项框内都没有数字加入。有一项必填
            String errorMsg = String.format(ResManager.loadKDString(
                    "薪酬档案编号：%s的第%s行分录 非兜底项目时，承担比例和最高承担金额有且只有一项必填",
                    "CostallotImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            return false;
        }
        return true;
    }


    /**
     * 校验每个薪酬项目下的所有承担比例相加之和是否大于100%。
     *
     * @param extendedDataEntity 数据实体
     * @param salaryItemAndRates 每个薪酬项目的承担比例之和
     * @param salaryFileNumber 薪酬档案编号
     */
    private void validateEverySalaryItemSetAlloctRateLessThanOrEqualToHundred(ExtendedDataEntity extendedDataEntity, Map<String, BigDecimal> salaryItemAndRates, String salaryFileNumber) {
        // compareTo ignores scale, so a sum of 100.00 counts as exactly 100; null sums are
        // skipped.
        BigDecimal hundred = new BigDecimal(100);
        for (Map.Entry<String, BigDecimal> entry : salaryItemAndRates.entrySet()) {
            String salaryitem = entry.getKey();
            BigDecimal allotrate = entry.getValue();
            // 如果承担比例大于100提示。
            if (allotrate != null && allotrate.compareTo(hundred) > 0) {
                // The doubled percent sign makes String.format print one literal percent sign.
                String errorMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s对应的薪酬项目%s的成本中心承担比例之和超过了100%%",
                        "CostallotImportSaveValidator_13", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, salaryitem);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 兜底的成本中心不能多个
     *
     * @param dataEntity 数据实体
     */
    private void validateIsRevealDetailQty(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅能有一个兜底的成本中心", "CostallotImportSaveValidator_14", "swc-hsas-opplugin", new Object[0]));
    }

    /**
     * 只维护兜底的成本中心不行
     *
     * @param dataEntity 数据实体
     */
    private void validateIsOnlyRevealDetailQty(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("分摊设置不能仅维护兜底的成本中心，所有需进成本报表和到财务记账的薪酬项目都需在此列明，并设置分摊规则", "CostallotImportSaveValidator_15", "swc-hsas-opplugin", new Object[0]));
    }

    /**
     * 没有兜底时，校验是否有薪酬项目仅设置了最高承担金额而没有承担比例
     *
     * @param salaryItemAndName 薪酬项目编码和名称的组合
     * @param salaryItemAndRates 每个薪酬项目的承担比例之和
     * @param dataEntity 数据实体
     * @param salaryFileNumber 薪酬档案编号
     * @return 是否校验成功
     */
    private boolean validateHasAlloctAmountWithAlloctRate(Map<String, String> salaryItemAndName, Map<String, BigDecimal> salaryItemAndRates, ExtendedDataEntity dataEntity, String salaryFileNumber) {
        BigDecimal zero = BigDecimal.valueOf(0L);
        boolean isPass = true;
        // i counts map entries in HashMap iteration order, so the row number in the message is the
        // item's position in that iteration, not an entry row index.
        int i = ZERO;
        for (Map.Entry<String, BigDecimal> salaryItemAndRate : salaryItemAndRates.entrySet()) {
            String salaryItemNumber = salaryItemAndRate.getKey();
            BigDecimal alloctRate = salaryItemAndRate.getValue();
            i++;
            // Reached only when every row passed verifyRevealDetial, so a null or zero sum means
            // the item's rows set only amounts, or rates that cancel to zero. Example: an item
            // whose one row has amount 1000 stores a null sum and is reported.
            if (null == alloctRate || alloctRate.compareTo(zero) == ZERO) {
                isPass = false;
                // Both maps are filled under the same non-null salary item condition, so a name
                // exists for every key here.
                String slaryItemName = salaryItemAndName.get(salaryItemNumber);
                String errorMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s的第%s行分录 %s项目仅设置了最高承担金额，剩余费用还需设置兜底成本中心，或按比例承担的成本中心且承担比例之和必须为100%%",
                        "CostallotImportSaveValidator_16", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, i, slaryItemName);
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
        // False if any item failed; every failing item is still reported before returning.
        return isPass;
    }

    /**
     * 每个薪酬项目对应的比例之和是否大于100%或小于100%
     *
     * @param salaryItemAndRates 每个薪酬项目的承担比例之和
     * @param dataEntity 数据实体
     * @param salaryFileNumber 薪酬档案编号
     */
    private void validateEverySalaryItemSetAlloctRateEqualToHundred(Map<String, BigDecimal> salaryItemAndRates, ExtendedDataEntity dataEntity, String salaryFileNumber) {
        // Example: an item with rates 30 and 70 sums to 100 and passes; an item with rate 60 and
        // another row with amount 1000 sums to 60 and gets the "less than 100%" message.
        BigDecimal hundred = new BigDecimal(100);
        int i = ZERO;
        for (Map.Entry<String, BigDecimal> entry : salaryItemAndRates.entrySet()) {
            i++;
            BigDecimal alloctRate = entry.getValue();
            // The earlier amount-only check has already rejected null sums, so this guard only
            // skips them.
            if (null != alloctRate) {
                // 比例不等于100%
                if (alloctRate.compareTo(hundred) < 0) {
                    // 如果承担比例之和小于100
                    String erroMsg = String.format(ResManager.loadKDString(
                            "薪酬档案编号：%s的第%s行分录 有薪酬成本承担比例之和小于100%%",
                            "CostallotImportSaveValidator_17", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, i);
                    this.addFatalErrorMessage(dataEntity, erroMsg);
                } else if (alloctRate.compareTo(hundred) > 0) {
                    // 如果承担比例之和大于100
                    String erroMsg = String.format(ResManager.loadKDString(
                            "薪酬档案编号：%s的第%s行分录 有薪酬成本承担比例之和大于100%%",
                            "CostallotImportSaveValidator_18", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, i);
                    this.addFatalErrorMessage(dataEntity, erroMsg);
                }
            }
        }
    }

    /**
     * 校验【承担比例】的值长度，最多2位小数位
     * @param extendedDataEntity 数据实体
     * @param salaryFileNumber 薪酬档案编号
     * @param rowIndex 当前是第几行记录
     * @param alloctRate 承担比例
     */
    private void verifyAlloctRateScale(ExtendedDataEntity extendedDataEntity, String salaryFileNumber, int rowIndex, BigDecimal alloctRate) {
        // 校验【承担比例】的值长度，最多2位小数位
        if (alloctRate != null) {
            // Same scale rule as amounts: 12.345 is rejected, while 12.30 passes.
            int scale = alloctRate.scale();
            if (scale > 2) {
                // The resource key's default text is split across two concatenated literals; the
                // doubled percent sign prints once.
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 " +
                        "费用分摊的承担比例(%%)小数位只能输出2位小数，请修改", "CostallotImportSaveValidator_19", "swc-hsas-opplugin", new Object[0]),
                        salaryFileNumber, rowIndex);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
