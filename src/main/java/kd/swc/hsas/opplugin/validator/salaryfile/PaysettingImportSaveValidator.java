/*
 * Validates imported salary payment setting records before they are saved; each record belongs to
 * a salary file and has entry rows that split the payment of salary items between cash and bank
 * transfer. validate first checks org permission. It then loads two things once for all records:
 * the persons' existing bank cards, and the payout item numbers allowed for each payroll group,
 * collected from the group's calculation rules. For each record it walks the entry rows with a
 * 1-based row counter, runs the per-row checks and fills per-record maps of pay-rate sums and
 * account, receiver and bank groupings. After the last row those maps become record-level errors.
 * It reads the inherited fields payrollGroupIdSet, payrollGroupIdMap, salaryItemMap and
 * fileNumberPersonIdMap.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 引入保存前校验
 *
 */
public class PaysettingImportSaveValidator extends AbstractSalaryFileImportSaveValidator {
    /**
     * Property keys of the entry rows; bebank and socialreltypeid are references read by id or by
     * number, and SALARY_FILE_NUMBER is a dotted path read from the record itself.
     */
    private static final String PAYRATE = "payrate";
    private static final String PAYTYPE_PROP = "paytype";
    private static final String BANKACCOUNT = "bankaccount";
    private static final String BEBANK = "bebank";
    private static final String SOCIALRELTYPEID = "socialreltypeid";
    private static final String RECEIVERNAME = "receivername";
    private static final String SALARY_FILE_NUMBER = "salaryfile.number";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 1.检查导入中是否存在无数据权限的档案
        super.verifyPermOrgs(dataEntities);
        // 2.获取计薪人员已有的银行卡信息
        Map<String, List<DynamicObject>> personCardMap = this.getPersonCardInfos();

        // 获取所有薪资核算组的核算规则中薪资项目
        List<Long> payrollGroupIds = payrollGroupIdSet.stream().collect(Collectors.toList());
        // A group missing from the query result has no key in this map, so the null check below
        // gives its rows an empty payout set and every item in them fails verifySalaryitemType.
        Map<Long, Set<String>> payrollGroupIdSalaryItemMap = getPaysettingItemNumberList(payrollGroupIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // salaryFileNumber, read through the dotted path, is used in messages and as the
            // bank-card key; salaryfileNumber below is read from the referenced file and keys
            // payrollGroupIdMap. A record without a file reference gets no checks at all.
            String salaryFileNumber = dataEntity.getString(SALARY_FILE_NUMBER);
            DynamicObject salaryfileDyObj = dataEntity.getDynamicObject("salaryfile");
            if (salaryfileDyObj != null) {
                String salaryfileNumber = salaryfileDyObj.getString("number");
                String personName = salaryfileDyObj.getString("person.name");
                // 获取档案的薪资核算组
                Long payrollGroupId = payrollGroupIdMap.get(salaryfileNumber);
                // 薪资核算组下计算规则中实发薪酬项目对应的编码
                Set<String> paysettItemNumberList = payrollGroupIdSalaryItemMap.get(payrollGroupId);
                // 核算规则不存在
                if (paysettItemNumberList == null) {
                    // With an empty set, contains is false for every item, so each row reports the
                    // payout-range error instead of failing on null.
                    paysettItemNumberList = new HashSet<>();
                }
                // 银行账号-户名集合
                Map<String, String> bankNumAndReceiverRel = new HashMap<>();
                // 银行账号对应的行号集合
                Map<String, List<Integer>> errorBankNumAndRowRel = new HashMap<>();

                // 账户名-账户关系及行号
                Map<String, Map<Long, Integer>> errorReceiverNameReL = new HashMap<>(16);

                // 银行账号-收款银行及行号
                Map<String, Map<Long, Integer>> errorBankAccountReL = new HashMap<>(16);

                // All the maps above are created anew for each record, so repeated accounts, names
                // and banks are only detected among rows of the same file.
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
                // 各薪酬项目的发放比例合计
                Map<String, BigDecimal> salaryItemRates = new HashMap<>();
                // 行序号
                int rowIndex = 1;
                // rowIndex starts at 1 and advances for every row, including rows without a salary
                // item, so it matches the row numbers shown in the messages.
                for (DynamicObject entryDyObj : entryColl) {
                    DynamicObject salaryitemObj = entryDyObj.getDynamicObject("salaryitem");
                    String salaryItemNumber = null;
                    if (salaryitemObj != null) {
                        salaryItemNumber = salaryitemObj.getString("number");
                        // Rows without a salary item are left out of the rate sums, so they never
                        // trigger the 100% check.
                        sumUpPayRate(salaryItemNumber, salaryItemRates, entryDyObj);
                    }

                    // 发放比例小数位数
                    verifyPayRateScale(extendedDataEntity, rowIndex, entryDyObj, salaryFileNumber);

                    // 薪资项目不存在或者不在核算规则中
                    verifySalaryitemType(salaryItemMap, extendedDataEntity, entryDyObj, salaryItemNumber, paysettItemNumberList,
                            rowIndex, bankNumAndReceiverRel, errorBankNumAndRowRel, salaryFileNumber);
                    // 真实性校验
                    String payType = entryDyObj.getString(PAYTYPE_PROP);
                    // Pay type "1" is bank transfer; only those rows must match a card the person
                    // already has, and this check runs even when the item check above failed.
                    if (SWCStringUtils.equals(payType, "1")) {
                        verifyBankCardInfo(extendedDataEntity, personCardMap, salaryFileNumber, personName, entryDyObj);
                    }

                    // 同一账户名对应多个账户关系时判错
                    sumUpReceiverName(entryDyObj, errorReceiverNameReL, rowIndex);
                    // 同一银行账号对应多个收款银行时判错
                    sumUpBankAccountReL(entryDyObj, errorBankAccountReL, rowIndex);
                    super.verifySalaryitemArear(extendedDataEntity, salaryitemObj, salaryFileNumber, rowIndex);
                    rowIndex++;
                }
                // 校验发放比例
                verifyPayRate(extendedDataEntity, salaryItemRates, salaryFileNumber);
                // 输出异常数据
                printAccountNumNotFitError(extendedDataEntity, errorBankNumAndRowRel, salaryFileNumber);

                // 同一账户名对应多个账户关系时报错
                validateSocialRel(extendedDataEntity, errorReceiverNameReL, salaryFileNumber);

                // 同一银行账号对应多个收款银行时报错
                validataBankAccount(extendedDataEntity, errorBankAccountReL, salaryFileNumber);
            }
        }
    }

    /**
     * Loads every bank card of the persons being imported and groups the cards by salary file
     * number. fileNumberPersonIdMap is keyed by person id and returns the file number, so each
     * card's person id is translated back to the key that verifyBankCardInfo looks up.
     */
    private Map<String, List<DynamicObject>> getPersonCardInfos() {
        List<Long> personIdList = new ArrayList<>(fileNumberPersonIdMap.keySet());
        Map<String, List<DynamicObject>> personCardMap = new HashMap<>(personIdList.size());
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
        QFilter qFilter = new QFilter("person", "in", personIdList);
        DynamicObject[] bankCards = serviceHelper.query(
                "id,bankdeposit,username,bankcardnum,cardpurpose,enddate,currency,accountrelation,mainaccount,person", new QFilter[] {qFilter});
        for (DynamicObject dyObj : bankCards) {
            Long personId = dyObj.getLong("person.id");
            String fileNumber = fileNumberPersonIdMap.get(personId);
            // The first card of a file creates its list; later cards of the same file are appended
            // to that list.
            if (!personCardMap.containsKey(fileNumber)) {
                List<DynamicObject> cardList = new ArrayList<>(10);
                cardList.add(dyObj);
                personCardMap.put(fileNumber, cardList);
            } else {
                personCardMap.get(fileNumber).add(dyObj);
            }
        }
        return personCardMap;
    }

    /**
     * An account number whose transfer rows named more than one distinct receiving bank yields one
     * fatal error listing those rows; a single bank, repeated or not, passes.
     */
    private void validataBankAccount(ExtendedDataEntity entry, Map<String, Map<Long, Integer>> errorBankAccountReL,
            String salaryFileNumber) {
        errorBankAccountReL.values().forEach(bankIndexMap -> {
            if (bankIndexMap.size() > 1) {
                String errorMsg = assembleBankAccountReLError(bankIndexMap, salaryFileNumber);
                this.addFatalErrorMessage(entry, errorMsg);
            }
        });
    }

    /**
     * A receiver name used with more than one distinct account relation yields one fatal error
     * listing those rows; rows without a relation never count.
     */
    private void validateSocialRel(ExtendedDataEntity entry, Map<String, Map<Long, Integer>> errorReceiverNameReL,
            String salaryFileNumber) {
        errorReceiverNameReL.values().forEach(socialRelIndexMap -> {
            if (socialRelIndexMap.size() > 1) {
                String errorMsg = assembleReceiverNameReLError(socialRelIndexMap, salaryFileNumber);
                this.addFatalErrorMessage(entry, errorMsg);
            }
        });
    }

    /**
     * Builds the message from the row numbers kept per bank id, sorted because map values come in
     * no defined order; for example, values {5, 2} become row 2 and row 5. Each bank id keeps only
     * its latest row, so earlier rows with the same bank are not listed.
     */
    private String assembleBankAccountReLError(Map<Long, Integer> bankIndexMap, String salaryFileNumber) {
        StringBuilder errorMsg = new StringBuilder();
        List<Integer> errorIndexs = new ArrayList<>(bankIndexMap.values());
        Collections.sort(errorIndexs);
        errorMsg.append(String.format(ResManager.loadKDString("薪酬档案编号：%s的薪资发放设置 ", "PaysettingImportSaveValidator_6",
                "swc-hsas-opplugin", new Object[0]), salaryFileNumber));
        int size = errorIndexs.size();
        for (int i = 0; i < size; i++) {
            // Every row but the last gets the joining text, so the list reads row a and row b and
            // row c.
            if (i != size - 1) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行和", "PaysettingImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]),
                        errorIndexs.get(i)));
            } else {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行", "PaysettingImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]),
                        errorIndexs.get(i)));
            }
        }
        errorMsg.append(String.format(
                ResManager.loadKDString("分录,收款银行不同,银行账号重复,请调整",
                        "PaysettingImportSaveValidator_12", "swc-hsas-opplugin", new Object[0])));
        return errorMsg.toString();
    }

    /**
     * Same layout as assembleBankAccountReLError, with row numbers kept per account relation id
     * and ending with the repeated-name text.
     */
    private String assembleReceiverNameReLError(Map<Long, Integer> socialRelIndexMap, String salaryFileNumber) {
        StringBuilder errorMsg = new StringBuilder();
        List<Integer> errorIndexs = new ArrayList<>(socialRelIndexMap.values());
        Collections.sort(errorIndexs);
        errorMsg.append(String.format(ResManager.loadKDString("薪酬档案编号：%s的薪资发放设置 ", "PaysettingImportSaveValidator_6",
                "swc-hsas-opplugin", new Object[0]), salaryFileNumber));
        int size = errorIndexs.size();
        for (int i = 0; i < size; i++) {
            if (i != size - 1) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行和", "PaysettingImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]),
                        errorIndexs.get(i)));
            } else {
                errorMsg.append(String.format(
                        ResManager.loadKDString("第%s行", "PaysettingImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]),
                        errorIndexs.get(i)));
            }
        }
        errorMsg.append(String.format(ResManager.loadKDString("分录,账户名重复,请调整",
                "PaysettingImportSaveValidator_11", "swc-hsas-opplugin", new Object[0])));
        return errorMsg.toString();
    }

    /**
     * Groups rows by receiver name, mapping each account relation id to the latest row that used
     * it. For example, rows 1, 2 and 4 with one name and relation ids 10, 10 and 20 give {10:2,
     * 20:4}, which validateSocialRel reports as rows 2 and 4. A row with relation id 0 still
     * registers the name but adds nothing, and cash rows go through here too.
     */
    private void sumUpReceiverName(DynamicObject entryentityDyobj, Map<String, Map<Long, Integer>> errorReceiverNameReL,
            int index) {
        long socialRelTypeId = entryentityDyobj.getLong(SOCIALRELTYPEID + ".id");
        String receiverName = entryentityDyobj.getString(RECEIVERNAME);
        Map<Long, Integer> socailIndexMap = errorReceiverNameReL.get(receiverName);
        if (socailIndexMap == null) {
            socailIndexMap = new HashMap<>(16);
        }
        if (socialRelTypeId != 0) {
            socailIndexMap.put(socialRelTypeId, index);
        }
        errorReceiverNameReL.put(receiverName, socailIndexMap);
    }

    /**
     * Same grouping as sumUpReceiverName, keyed by bank account number and recording the receiving
     * bank id; one account used with two banks ends up with two entries.
     */
    private void sumUpBankAccountReL(DynamicObject entryentityDyobj,
            Map<String, Map<Long, Integer>> errorBankAccountReL, int index) {
        long bankId = entryentityDyobj.getLong(BEBANK + ".id");
        String bankAccount = entryentityDyobj.getString(BANKACCOUNT);
        Map<Long, Integer> bankIndexMap = errorBankAccountReL.get(bankAccount);
        if (bankIndexMap == null) {
            bankIndexMap = new HashMap<>(16);
        }
        if (bankId != 0) {
            bankIndexMap.put(bankId, index);
        }
        errorBankAccountReL.put(bankAccount, bankIndexMap);
    }

    /**
     * Adds up the pay rates of each salary item number across the record's rows; for example, two
     * rows of one item at 60 and 40 sum to 100, which verifyPayRate accepts.
     */
    private void sumUpPayRate(String salaryItemNumber, Map<String, BigDecimal> salaryItemRates,
            DynamicObject entryDyObj) {
        BigDecimal payrate = salaryItemRates.get(salaryItemNumber);
        if (payrate == null) {
            salaryItemRates.put(salaryItemNumber, entryDyObj.getBigDecimal(PAYRATE));
        } else {
            payrate = payrate.add(entryDyObj.getBigDecimal(PAYRATE));
            salaryItemRates.put(salaryItemNumber, payrate);
        }
    }

    /**
     * Checks, in this order, that the item exists in salaryItemMap and in the group's payout set,
     * that it is not disabled, and then the field rules for the payment form. A row whose item
     * fails the first test skips the field and account checks, so it reports only that error from
     * this method.
     */
    private void verifySalaryitemType(Map<String, DynamicObject> salaryItemMap, ExtendedDataEntity extendedDataEntity,
            DynamicObject entryDyObj, String salaryItemNumber, Set<String> paysettItemNumberList, int rowIndex,
            Map<String, String> bankNumAndReceiverRel, Map<String, List<Integer>> errorBankNumAndRowRel,
            String salaryFileNumber) {
        DynamicObject dynamicObject = salaryItemMap.get(salaryItemNumber);
        // 1.薪酬项目需存在且在实发薪酬项目范围内
        // 2.薪资项目不能禁用
        if (dynamicObject == null || !paysettItemNumberList.contains(salaryItemNumber)) {
            String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s需包含在档案所属薪资核算组下所有计算规则中标记为实发的薪酬项目范围内 ",
                    "PaysettingImportSaveValidator_3", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex,
                    salaryItemNumber);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else {
            String enable = dynamicObject.getString("enable");
            // An enable value of "0" marks the item as disabled; the error is added, but the row
            // still goes on to the field checks below.
            if (SWCStringUtils.equals(enable, "0")) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 薪酬项目:%s已禁用,不支持引入",
                        "PaysettingImportSaveValidator_1", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex,
                        salaryItemNumber);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            // 3.支付形式为银行转账时的账户校验
            String payType = entryDyObj.getString(PAYTYPE_PROP);
            if (SWCStringUtils.equals(payType, "1")) {
                // 1.支付形式=现金，不填写开户银行，账户信息，社保账户关系，收款账户名
                // 2.支付形式=转账，开户银行，银行账号，收款账户名，社保账户关系必填
                verifyBankAndSocialRelType(extendedDataEntity, entryDyObj, rowIndex, salaryFileNumber);
                // Only bank-transfer rows that pass the item checks enter the account-to-receiver
                // tracking, so cash rows never count as a repeated account.
                assembleAccountNumNotFitError(bankNumAndReceiverRel, errorBankNumAndRowRel, entryDyObj, rowIndex);
            } else {
                // Any pay type other than "1" is handled as cash, and all four account fields must
                // then be blank.
                verifyCashPayBankAndSocialRel(extendedDataEntity, entryDyObj, rowIndex, salaryFileNumber);
            }
        }
    }

    /**
     * 真实性校验
     * 
     * @param extendedDataEntity
     * @param personCardMap
     * @param salaryFileNumber
     * @param personName
     * @param entryDyObj
     */
    private void verifyBankCardInfo(ExtendedDataEntity extendedDataEntity,
            Map<String, List<DynamicObject>> personCardMap, String salaryFileNumber, String personName,
            DynamicObject entryDyObj) {
        // A row passes only if one existing card of the person matches it on all four values at
        // once: card number, deposit bank id, account relation id and user name. A person with no
        // cards fails every transfer row.
        boolean isHaveCard = false;
        Long socialreltypeid = entryDyObj.getLong(SOCIALRELTYPEID + ".id");
        String receivername = entryDyObj.getString(RECEIVERNAME);
        String bankaccountnum = entryDyObj.getString(BANKACCOUNT);
        Long bebank = entryDyObj.getLong(BEBANK + ".id");
        // Cards are keyed by the record's salary file number, which is the same key that
        // getPersonCardInfos builds.
        List<DynamicObject> bankCardList = personCardMap.get(salaryFileNumber);
        // 人员没有银行卡时视为不存在对应的卡
        if (bankCardList != null) {
            for (DynamicObject bankCard : bankCardList) {
                Long socialReltypeId = bankCard.getLong("accountrelation" + ".id");
                String receiverName = bankCard.getString("username");
                String bankAccountNum = bankCard.getString("bankcardnum");
                Long beBank = bankCard.getLong("bankdeposit" + ".id");
                if (bankAccountNum.equals(bankaccountnum) && beBank.equals(bebank)
                        && socialReltypeId.equals(socialreltypeid) && receiverName.equals(receivername)) {
                    isHaveCard = true;
                    break;
                }
            }
        }
        if (!isHaveCard) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "只允许导入计薪人员%s已有的银行卡信息，请先前往计薪人员菜单进行维护。",
                    "PaysettingImportSaveValidator_13", "swc-hsas-opplugin", new Object[0]), personName);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 输出银行账号异常数据
     * 
     * @param entry
     * @param errorBankNumAndRowRel
     * @param salaryFileNumber
     */
    private void printAccountNumNotFitError(ExtendedDataEntity entry, Map<String, List<Integer>> errorBankNumAndRowRel,
            String salaryFileNumber) {
        // Each account's list starts with the row that first used the account and gains every
        // later row whose receiver name differs from that first one, so a list of size one means
        // no conflict. Rows are already ascending because they were appended as rowIndex grew; for
        // example, rows 1 and 3 sharing an account with names A and B give row 1 and row 3.
        errorBankNumAndRowRel.forEach((bankNum, errorIndexs) -> {
            if (errorIndexs.size() == 1) {
                return;
            }
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(String.format(ResManager.loadKDString("薪酬档案编号：%s的薪资发放设置",
                    "PaysettingImportSaveValidator_6", "swc-hsas-opplugin", new Object[0]), salaryFileNumber));
            int size = errorIndexs.size();
            for (int i = 0; i < size; i++) {
                if (i != size - 1) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%s行和",
                            "PaysettingImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]), errorIndexs.get(i)));
                } else {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("第%s行", "PaysettingImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]),
                            errorIndexs.get(i)));
                }

            }
            errorMsg.append(String.format(ResManager.loadKDString("分录,账户名不同,银行账号重复,请调整",
                    "PaysettingImportSaveValidator_9", "swc-hsas-opplugin", new Object[0])));
            // Reported with addErrorMessage, unlike the other checks here, which use
            // addFatalErrorMessage.
            this.addErrorMessage(entry, errorMsg.toString());
        });
    }

    /**
     * 发放比例小数位校验
     * 
     * @param extendedDataEntity
     * @param rowIndex
     * @param entryDyObj
     * @param salaryFileNumber
     */
    private void verifyPayRateScale(ExtendedDataEntity extendedDataEntity, int rowIndex, DynamicObject entryDyObj,
            String salaryFileNumber) {
        BigDecimal payRate = entryDyObj.getBigDecimal(PAYRATE);
        if (payRate != null) {
            // scale() counts the stored decimal places, trailing zeros included: 33.33 passes,
            // 33.333 fails, and a value stored as 50.100 also fails with scale 3.
            int scale = payRate.scale();
            if (scale > 2) {
                String errorMsg = String.format(ResManager
                        .loadKDString("薪酬档案编号：%s的第%s行分录 薪资发放设置的发放比例(%%)小数位只能输入2位小数，请修改",
                                "PaysettingImportSaveValidator_10", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验开户行，账户关系，账户名，账号
     * 
     * @param extendedDataEntity
     * @param entryDyObj
     * @param rowIndex
     * @param salaryFileNumber
     */
    private void verifyBankAndSocialRelType(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyObj, int rowIndex,
            String salaryFileNumber) {
        DynamicObject bebankObj = entryDyObj.getDynamicObject(BEBANK);
        DynamicObject socialreltypeidObj = entryDyObj.getDynamicObject(SOCIALRELTYPEID);
        // One message is built up front and used for every missing field, so a row gets one error
        // however many of the four fields are empty.
        String errorMsg = String.format(
                ResManager.loadKDString(
                        "薪酬档案编号：%s的第%s行分录 支付形式为银行转账时，账户关系/账户名/银行账号/收款银行必填",
                        "PaysettingImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]), salaryFileNumber,
                rowIndex);
        // Both references must be present before their numbers are read; then the bank number,
        // account, relation number and receiver name must all be non-empty.
        if (bebankObj == null || socialreltypeidObj == null) {
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        } else {
            String bebankName = bebankObj.getString("number");
            String bankaccount = entryDyObj.getString(BANKACCOUNT);
            String socialreltype = socialreltypeidObj.getString("number");
            String receiverName = entryDyObj.getString(RECEIVERNAME);
            if (SWCStringUtils.isEmpty(bebankName) || SWCStringUtils.isEmpty(bankaccount)
                    || SWCStringUtils.isEmpty(socialreltype) || SWCStringUtils.isEmpty(receiverName)) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    private void verifyCashPayBankAndSocialRel(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyObj, int rowIndex,
            String salaryFileNumber) {
        DynamicObject bebankObj = entryDyObj.getDynamicObject(BEBANK);
        String bankaccount = entryDyObj.getString(BANKACCOUNT);
        DynamicObject socialreltypeidObj = entryDyObj.getDynamicObject(SOCIALRELTYPEID);
        String receivername = entryDyObj.getString(RECEIVERNAME);
        // Filling any single one of the four values is enough to fail; several filled values still
        // give only one error for the row.
        if (bebankObj != null || SWCStringUtils.isNotEmpty(bankaccount) || socialreltypeidObj != null
                || SWCStringUtils.isNotEmpty(receivername)) {
            String errorMsg = String.format(
                    ResManager.loadKDString("薪酬档案编号：%s的第%s行分录 支付形式为现金发放时,账户关系/账户名/银行账号/收款银行不能录入",
                            "PaysettingImportSaveValidator_4", "swc-hsas-opplugin", new Object[0]), salaryFileNumber, rowIndex);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }

    /**
     * 校验同一银行账号的账户名一致
     * 
     * @param bankNumAndReceiverRel
     * @param errorBankNumAndRowRel
     * @param entryentityDyobj
     * @param rowIndex
     */
    private void assembleAccountNumNotFitError(Map<String, String> bankNumAndReceiverRel,
            Map<String, List<Integer>> errorBankNumAndRowRel, DynamicObject entryentityDyobj, int rowIndex) {
        // bankNumAndReceiverRel keeps the receiver name from the first row of each account, and
        // later rows are compared only against that first name. For example, names A, B and B on
        // rows 1, 2 and 3 of one account give [1, 2, 3], since rows 2 and 3 each differ from A.
        String bankAccount = entryentityDyobj.getString(BANKACCOUNT);
        String receiverName = entryentityDyobj.getString(RECEIVERNAME);
        String mapReceiverName = bankNumAndReceiverRel.get(entryentityDyobj.getString(BANKACCOUNT));
        // mapReceiverName == null说明账户不存在
        // 不等于null说明已经存在该账户
        if (null == mapReceiverName) {
            bankNumAndReceiverRel.put(bankAccount, receiverName);
            List<Integer> rowIndexs = new ArrayList<>();
            rowIndexs.add(rowIndex);
            errorBankNumAndRowRel.put(bankAccount, rowIndexs);
        } else {
            // 账号一致，户名不一致
            if (!SWCStringUtils.equals(receiverName, mapReceiverName)) {
                List<Integer> rowIndexs = errorBankNumAndRowRel.get(bankAccount);
                rowIndexs.add(rowIndex);
            }
        }
    }

    /**
     * 校验发放比例
     * 
     * @param extendedDataEntity
     * @param payrateMap
     * @param salaryFileNumber
     */
    private void verifyPayRate(ExtendedDataEntity extendedDataEntity, Map<String, BigDecimal> payrateMap,
            String salaryFileNumber) {
        // compareTo ignores scale, so a sum of 100.00 equals the 100.0 built here; an item whose
        // rows sum to something else, such as 90 or 110, gets one fatal error.
        BigDecimal hundred = BigDecimal.valueOf(100f);
        for (Map.Entry<String, BigDecimal> entry : payrateMap.entrySet()) {
            String salaryitemNumber = entry.getKey();
            BigDecimal payrate = entry.getValue();
            if (hundred.compareTo(payrate) != 0) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "薪酬档案编号：%s的薪酬项目:%s 公休加班工资 的发放比例≠100%%，请修订", "PaysettingImportSaveValidator_5",
                        "swc-hsas-opplugin", new Object[0]), salaryFileNumber, salaryitemNumber);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 获取各薪资核算组下计算规则中标记为实发的薪酬项目编码
     * 
     * @param payrollGroupIdList
     * @return 薪资核算组id与实发薪酬项目编码集合的对应关系
     */
    protected Map<Long, Set<String>> getPaysettingItemNumberList(List<Long> payrollGroupIdList) {
        // 1.查询薪资核算组的核算规则
        Map<Long, Set<Long>> payrollGroupCalRuleIdMap = new HashMap<>();
        // Resolves each group to its calculation rule ids, then each rule to its payout item
        // numbers, and takes the union over a group's rules. A group whose rules give no payout
        // items maps to an empty set; a group the query does not return has no key at all.
        Set<Long> calRuleIdSet = queryCalRuleInGroup(payrollGroupIdList, payrollGroupCalRuleIdMap);

        // 2.查询计算规则对应的单据体
        List<Long> calRuleIdList = calRuleIdSet.stream().collect(Collectors.toList());
        Map<Long, Set<String>> calRuleIdSalaryitemMap = new HashMap<>();
        queryPayOutItemIdList(calRuleIdList, calRuleIdSalaryitemMap);

        // 薪资核算组薪资项目Map
        Map<Long, Set<String>> payrollGroupSalaryItemMap = new HashMap<>();
        if (!payrollGroupCalRuleIdMap.isEmpty()) {
            for (Map.Entry<Long, Set<Long>> payrollGroupCalRuleIds : payrollGroupCalRuleIdMap.entrySet()) {
                Long payrollGroupId = payrollGroupCalRuleIds.getKey();
                Set<Long> calRuleIds = payrollGroupCalRuleIds.getValue();
                // 薪资核算组配置的薪资项目集合
                Set<String> salaryitemSets = payrollGroupSalaryItemMap.get(payrollGroupId);
                if (salaryitemSets == null) {
                    salaryitemSets = new HashSet<>();
                }
                for (Long calRuleId : calRuleIds) {
                    Set<String> salaryitemSet = calRuleIdSalaryitemMap.get(calRuleId);
                    if (salaryitemSet != null && salaryitemSet.size() > 0) {
                        salaryitemSets.addAll(salaryitemSet);
                    }
                }
                // 将组配置的薪资项目集合返回外面
                payrollGroupSalaryItemMap.put(payrollGroupId, salaryitemSets);
            }
        }
        return payrollGroupSalaryItemMap;
    }

    /**
     * Fills payrollGroupCalRuleIdMap with each group id and its rule ids, and returns the rule ids
     * of all groups in one set, so that queryPayOutItemIdList can fetch them with a single query.
     */
    private Set<Long> queryCalRuleInGroup(List<Long> payrollGroupIdList,
            Map<Long, Set<Long>> payrollGroupCalRuleIdMap) {
        // 查询薪资核算组
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String selectProperties = "id,defcalrule.id,isallownofixedperiod,entryentity.calrule,fixedperiodcalruleentry.fixedcalrule";
        QFilter filter = new QFilter("id", "in", payrollGroupIdList);
        DynamicObject[] groupDyObjs = helper.query(selectProperties, new QFilter[] {filter});

        // 【薪资核算组】计算规则ID，{薪资核算组id:计算规则id集合}
        Set<Long> ruleList = new HashSet<>();
        if (groupDyObjs != null) {
            for (DynamicObject group : groupDyObjs) {
                Long pkId = group.getLong("id");
                Set<Long> calRuleList = payrollGroupCalRuleIdMap.get(pkId);
                if (calRuleList == null) {
                    calRuleList = new HashSet<>();
                }

                // 提前配置期间核算
                DynamicObjectCollection fixedPeriodCalruleEntry = group
                        .getDynamicObjectCollection("fixedperiodcalruleentry");
                // Rules from fixedperiodcalruleentry always count for the group; the rules in
                // entryentity are added only when isallownofixedperiod is true.
                for (DynamicObject col : fixedPeriodCalruleEntry) {
                    Long defRuleId = col.getLong("fixedcalrule.id");
                    ruleList.add(defRuleId);
                    calRuleList.add(defRuleId);
                }
                // 只有允许不提前配置期间核算时，配置的计算规则ID集合才有效
                boolean isallownofixedperiod = group.getBoolean("isallownofixedperiod");
                if (isallownofixedperiod) {
                    DynamicObjectCollection entryentity = group.getDynamicObjectCollection("entryentity");
                    long calRuleId;
                    for (DynamicObject col : entryentity) {
                        calRuleId = col.getLong("calrule.id");
                        ruleList.add(calRuleId);
                        calRuleList.add(calRuleId);
                    }
                }
                payrollGroupCalRuleIdMap.put(pkId, calRuleList);
            }
        }
        return ruleList;
    }

    /**
     * Reads calculation rule records from hsas_calrulehis whose bo is one of the rule ids. Several
     * records with the same bo are merged into one set, because the existing set is fetched before
     * adding. Only item entries flagged ispayoutitem contribute their salary item number.
     */
    private void queryPayOutItemIdList(List<Long> calRuleIdList, Map<Long, Set<String>> calRuleSalaryitemMap) {
        // 根据筛选出来的计算规则ID，获取其数据的【薪酬项】
        SWCDataServiceHelper helper_calv = new SWCDataServiceHelper("hsas_calrulehis");
        String selectProperties = "bo,calruleitementry.salaryitem,calruleitementry.ispayoutitem";
        QFilter filter_calv = new QFilter("bo", "in", calRuleIdList);
        QFilter[] filters = new QFilter[] {filter_calv};
        DynamicObject[] calRuleVList = helper_calv.query(selectProperties, filters);
        // 【计算规则ID】， 实发薪酬项目编码集合
        if (calRuleVList != null) {
            for (DynamicObject rule : calRuleVList) {
                Long calRuleId = rule.getLong("bo");
                Set<String> payoutItemNumberSet = calRuleSalaryitemMap.get(calRuleId);
                if (payoutItemNumberSet == null) {
                    payoutItemNumberSet = new HashSet<>();
                }
                DynamicObjectCollection calruleitementry = rule.getDynamicObjectCollection("calruleitementry");
                for (DynamicObject entry : calruleitementry) {
                    boolean ispayoutitem = entry.getBoolean("ispayoutitem");
                    if (ispayoutitem) {
                        String itemNumber = entry.getString("salaryitem.number");
                        payoutItemNumberSet.add(itemNumber);
                    }
                }
                calRuleSalaryitemMap.put(calRuleId, payoutItemNumberSet);
            }
        }
    }

}
