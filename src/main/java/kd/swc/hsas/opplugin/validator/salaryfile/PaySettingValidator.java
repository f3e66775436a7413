/*
 * Checks pay-setting records before they are saved or deleted. On a save-type operation, each
 * record's entry rows are scanned once. Rules that apply to a single row report their errors
 * immediately. At the same time, maps keyed by bank account, receiver name and salary item collect
 * rows, so that conflicts between rows and payout-rate totals are reported after the scan. On
 * delete, the records are read again from the database by id. Each record's file number is put in
 * the page cache, and any record whose stored status is not "A" gets an error. Row numbers in
 * messages are 1-based.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class PaySettingValidator extends SWCDataBaseValidator {

    /**
     * Value of the row's paytype field that marks automatic payment; any other value, including an
     * empty one, takes the branch that forbids bank details.
     */
    private static final String AUTOMATICALLY = "1";

    @Override
    public void validate() {
        String operationKey = getOperateKey();

        // Three operation keys share the save checks; any key other than these and delete adds no
        // message at all.
        if (SWCStringUtils.equals(operationKey, "save") || SWCStringUtils.equals(operationKey, "saveafteraudit") || SWCStringUtils
                .equals("formsave", operationKey)) {
            // 保存校验
            entryValidate();
        } else if (SWCStringUtils.equals(operationKey, "delete")) {
            // 删除校验的零散数据
            deleteDataBeforeValidate(getDataEntities());

        }
    }

    /**
     * 保存时数据校验
     */
    private void entryValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity entry : dataEntities) {
            // Every map is created inside the loop over data entities, so conflicts are found only
            // among rows of one record, never across records in the same batch.
            Map<String, String> salaryItems = new HashMap<>(16); //<salaryItemId,salaryItemName>
            Map<String, BigDecimal> payRates = new HashMap<>(16);// <薪酬项目Id，发放总比例>
            //账号关系
            Map<String, String> bankNumAndReceiverRel = new HashMap<>(16);// <账号，收款人>
            // The list for an account starts with the row that set its reference receiver name, so
            // a list longer than one means at least one row disagreed with it.
            Map<String, List<Integer>> errorBankNumAndRowRel = new HashMap<>(16);// <账号，List<errorRowIndex>>
            //卡号关系
            Map<String, Map<Long /**社保卡类型Id*/, Integer/**行数*/>> errorReceiverNameReL = new HashMap<>(16);// <收款人，<社保卡类型Id,rowIndex>
            //账户关系
            Map<String, Map<Long /**开户行，Id*/, Integer/**行数*/>> errorBankAccountReL = new HashMap<>(16);// <账号，<开户行，Id,rowIndex>

            DynamicObject dyobj = entry.getDataEntity();
            String pageEntityName = entry.getDataEntity().getDataEntityType().getDisplayName().toString();
            DynamicObjectCollection entryentityDyobjs = dyobj.getDynamicObjectCollection("entryentity");
            int size = entryentityDyobjs.size();
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                DynamicObject entryentityDyobj = entryentityDyobjs.get(rowIndex);
                if (SWCStringUtils.equals(AUTOMATICALLY, entryentityDyobj.getString("paytype"))) {
                    //“薪酬发放设置” 若“支付形式”为“自动”时，账户关系必录；
                    validateIsAllInfoFilled(entry, entryentityDyobj, pageEntityName, rowIndex);
                    //“薪酬发放设置” 若“支付形式”为“自动”时，若银行账号一致，则账户名也应当一致，否则给出提示
                    assembleAccountNumNotFitError(bankNumAndReceiverRel, errorBankNumAndRowRel, entryentityDyobj, rowIndex);
                } else {
                    //“薪酬发放设置” 若“支付形式”不为“自动”时，账户关系、账户名、银行账号、收款银行不可录入；
                    validateIfBankInfoFilled(entry, entryentityDyobj, rowIndex);
                }
                // Rows with no salary item are left out of the rate totals, so they can never
                // trigger the 100% check.
                String salaryItemId = entryentityDyobj.getString("salaryitem.id");
                if (!SWCStringUtils.isEmpty(salaryItemId)) {
                    salaryItems.put(entryentityDyobj.getString("salaryitem.id"), entryentityDyobj.getString("salaryitem.name"));
                    sumUpPayRate(entryentityDyobj, payRates);
                }
                //“薪酬发放设置” 明细中同一账户名不能对应不同的账户关系
                sumUpReceiverName(entryentityDyobj, errorReceiverNameReL, rowIndex + 1);
                // “薪酬发放设置” 明细中同一银行账号不能对应不同的收款银行
                sumUpBankAccountReL(entryentityDyobj, errorBankAccountReL, rowIndex + 1);
            }

            // 输出错误信息
            printAccountNumNotFitError(entry, errorBankNumAndRowRel);

            // Runs after the row loop because an item's rate total is complete only once every row
            // of that item has been added.
            validatePayRates(entry, payRates, salaryItems);

            validateSocialRel(entry, errorReceiverNameReL);

            validataBankAccount(entry, errorBankAccountReL);
        }
    }

    /**
     * An account number seen with two or more different non-zero bank ids gets one fatal message;
     * rows with no bank chosen add no id, so they never cause this error on their own.
     */
    private void validataBankAccount(ExtendedDataEntity entry, Map<String, Map<Long, Integer>> errorBankAccountReL) {
        errorBankAccountReL.values().forEach(
                (Map<Long, Integer> bankIndexMap) -> {
                    if (bankIndexMap.size() > 1) {
                        String errorMsg = assembleBankAccountReLError(bankIndexMap);
                        //不同银行，银行账号重复，请调整
                        addFatalErrorMessage(entry, errorMsg);
                    }
                });
    }

    /**
     * Same rule for receiver names: a name paired with two or more different non-zero
     * account-relation ids produces one message listing those rows.
     */
    private void validateSocialRel(ExtendedDataEntity entry, Map<String, Map<Long, Integer>> errorReceiverNameReL) {

        errorReceiverNameReL.values().forEach(
                (Map<Long, Integer> socialRelIndexMap) -> {
                    if (socialRelIndexMap.size() > 1) {
                        String errorMsg = assembleReceiverNameReLError(socialRelIndexMap);
                        addFatalErrorMessage(entry, errorMsg);
                    }
                });

    }

    private String assembleBankAccountReLError(Map<Long, Integer> bankIndexMap) {
        StringBuilder errorMsg = new StringBuilder();
        // Each inner map keeps only the last row seen per bank id, so the message names one row
        // per bank, sorted ascending. For example, bank X on rows 2 and 5 and bank Y on row 4 give
        // values {5, 4}, which print as row 4 and row 5.
        List<Integer> errorIndexs = new ArrayList<>(bankIndexMap.values());
        Collections.sort(errorIndexs);
        int size = errorIndexs.size();
        for (int i = 0; i < size; i++) {
            errorMsg.append(String.format(ResManager.loadKDString("第%s行", "PaySettingValidator_7", "swc-hsas-opplugin"),
                    errorIndexs.get(i)));
            if (i != size - 1) {
                errorMsg.append(ResManager.loadKDString("和", "PaySettingValidator_6", "swc-hsas-opplugin"));
            }
        }
        errorMsg.append(String
                .format(ResManager.loadKDString("收款银行不同,银行账号重复,请调整。", "PaySettingValidator_15", "swc-hsas-opplugin")));

        return errorMsg.toString();
    }

    /**
     * Same format as assembleBankAccountReLError with a different closing sentence; only the last
     * row per account-relation id appears.
     */
    private String assembleReceiverNameReLError(Map<Long, Integer> socialRelIndexMap) {
        StringBuilder errorMsg = new StringBuilder();
        List<Integer> errorIndexs = new ArrayList<>(socialRelIndexMap.values());
        Collections.sort(errorIndexs);
        int size = errorIndexs.size();
        for (int i = 0; i < size; i++) {
            errorMsg.append(String.format(ResManager.loadKDString("第%s行", "PaySettingValidator_7", "swc-hsas-opplugin"),
                    errorIndexs.get(i)));
            if (i != size - 1) {
                errorMsg.append(ResManager.loadKDString("和", "PaySettingValidator_6", "swc-hsas-opplugin"));
            }
        }
        errorMsg.append(String
                .format(ResManager.loadKDString("账户名重复,请调整。", "PaySettingValidator_14", "swc-hsas-opplugin")));
        return errorMsg.toString();
    }

    /**
     * Any one of the four bank fields being set is enough for one message for the row, however
     * many of them are set.
     */
    private void validateIfBankInfoFilled(ExtendedDataEntity entry, DynamicObject entryentityDyobj, int rowIndex) {
        // 若“支付形式”不为“自动”时，账户关系、账户名、银行账号、收款银行不可录入；
        if (null != entryentityDyobj.get("socialreltypeid") || !SWCStringUtils.isEmpty(entryentityDyobj.getString("receivername")) || !SWCStringUtils
                .isEmpty(entryentityDyobj.getString("bankaccount")) || null != entryentityDyobj.get("bebank")) {
            addFatalErrorMessage(entry, String.format(ResManager
                    .loadKDString("第%s行支付形式为现金发放时，账户关系/账户名/银行账号/收款银行不可编辑，请清空输入内容。",
                            "PaySettingValidator_9", "swc-hsas-opplugin"), rowIndex + 1));
        }
    }

    private void printAccountNumNotFitError(ExtendedDataEntity entry, Map<String, List<Integer>> errorBankNumAndRowRel) {
        // 输出错误信息
        errorBankNumAndRowRel.forEach((bankNum, errorIndexs) -> {
            // Each list always holds the account's first row, so a size of 1 means no later row
            // disagreed; rows were appended in scan order and are therefore already ascending.
            if (errorIndexs.size() != 1) {
                StringBuilder errorMsg = new StringBuilder();
                int size = errorIndexs.size();
                for (int i = 0; i < size; i++) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%s行", "PaySettingValidator_7", "swc-hsas-opplugin"),
                            errorIndexs.get(i)));
                    if (i != size - 1) {
                        errorMsg.append(ResManager.loadKDString("和", "PaySettingValidator_6", "swc-hsas-opplugin"));
                    }
                }
                errorMsg.append(String
                        .format(ResManager.loadKDString("账户名不同,银行账号重复,请调整。", "PaySettingValidator_8", "swc-hsas-opplugin")));

                addFatalErrorMessage(entry, errorMsg.toString());
            }

        });
    }

    private void assembleAccountNumNotFitError(Map<String, String> bankNumAndReceiverRel,
            Map<String, List<Integer>> errorBankNumAndRowRel, DynamicObject entryentityDyobj, int rowIndex) {
        String bankAccount = entryentityDyobj.getString("bankaccount");
        String receiverName = entryentityDyobj.getString("receivername");
        // The first row sets the reference receiver name for an account. Later rows with a
        // different name are added to its error list. A null reference name is kept as the
        // reference too, so the account's list is never restarted.
        String mapReceiverName = bankNumAndReceiverRel.get(entryentityDyobj.getString("bankaccount"));
        if (!bankNumAndReceiverRel.containsKey(bankAccount)) {
            // 第一次遇见存放关系
            bankNumAndReceiverRel.put(bankAccount, receiverName);
            List<Integer> rowIndexs = new ArrayList<>();
            rowIndexs.add(rowIndex + 1);
            errorBankNumAndRowRel.put(bankAccount, rowIndexs);
        } else {
            // Compares only with the first row's name. For example, names "A", "B", "B" on rows 1
            // to 3 of one account give the list [1, 2, 3], while later rows that match the first
            // name are never listed.
            if (!SWCStringUtils.equals(receiverName, mapReceiverName)) {
                List<Integer> rowIndexs = errorBankNumAndRowRel.get(bankAccount);
                rowIndexs.add(rowIndex + 1);
            }
        }
    }

    private void validateIsAllInfoFilled(ExtendedDataEntity entry, DynamicObject entryentityDyobj, String pageEntityName, int rowIndex) {
        // 若“支付形式”为“自动”时，必须选择账户关系（银行卡）
        String format = ResManager.loadKDString("\"薪资发放设置\" 第%s行：请选择银行卡。", "PaySettingValidator_0",
                "swc-hsas-opplugin");
        // Only socialreltypeid is tested here; an automatic row that lacks just its receiver name,
        // account number or bank passes this check.
        if (SWCStringUtils.isEmpty(entryentityDyobj.getString("socialreltypeid"))) {
            addFatalErrorMessage(entry, String.format(format, rowIndex + 1));
        }
    }

    private void validatePayRates(ExtendedDataEntity entry, Map<String, BigDecimal> payRates,
            Map<String, String> salaryItems) {
        BigDecimal hundred = new BigDecimal(100);
        payRates.forEach((String salaryItemId, BigDecimal payRate) -> {
            // compareTo ignores scale, so a total of 100.00 passes. For example, rates 60 and 40
            // pass, while 60 and 30 total 90 and fail. The item's name in the message comes from
            // the last row that carried its id.
            if (payRate.compareTo(hundred) != 0) {
                String pattern = ResManager.loadKDString("薪酬项目 {0} 的发放比例 ≠ 100%，请修订。", "PaySettingValidator_3",
                        "swc-hsas-opplugin");
                String errorMsg = MessageFormat.format(pattern, salaryItems.get(salaryItemId));
                addFatalErrorMessage(entry, errorMsg);
            }

        });
    }

    private void sumUpReceiverName(DynamicObject entryentityDyobj,
            Map<String, Map<Long, Integer>> errorReceiverNameReL, int index) {
        long socialRelTypeId = entryentityDyobj.getLong("socialreltypeid.id");
        String receiverName = entryentityDyobj.getString("receivername");
        // Rows whose receiver names are equal, even when empty, share one key, so two such rows
        // with different relation ids count as a conflict.
        Map<Long, Integer> socailIndexMap = errorReceiverNameReL.get(receiverName);
        if (socailIndexMap == null) {
            socailIndexMap = new HashMap<>(16);
        }
        if (socialRelTypeId != 0) {
            // A later row with the same id overwrites the stored row number, so the map keeps the
            // last row per id; an id of 0 leaves the map empty and never adds to a conflict.
            socailIndexMap.put(socialRelTypeId, index);
        }
        errorReceiverNameReL.put(receiverName, socailIndexMap);
    }

    private void sumUpPayRate(DynamicObject entryentityDyobj, Map<String, BigDecimal> payRates) {
        String salaryItemId = entryentityDyobj.getString("salaryitem.id");
        BigDecimal payRate = payRates.get(salaryItemId);
        // The first row of an item stores its rate as is; later rows are added with
        // BigDecimal.add, so the sum stays an exact decimal.
        if (null == payRate) {
            payRates.put(salaryItemId, entryentityDyobj.getBigDecimal("payrate"));
        } else {
            payRate = payRate.add(entryentityDyobj.getBigDecimal("payrate"));
            payRates.put(salaryItemId, payRate);
        }
    }

    /**
     * Mirrors sumUpReceiverName, with the bank account as the key and the receiving bank id as the
     * recorded id.
     */
    private void sumUpBankAccountReL(DynamicObject entryentityDyobj,
            Map<String, Map<Long, Integer>> errorBankAccountReL, int index) {
        long bankId = entryentityDyobj.getLong("bebank.id");
        String bankAccount = entryentityDyobj.getString("bankaccount");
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
     * 删除时筛出零散数据，并且把档案编号放到页面缓存里
     *
     * @param dataEntities
     */
    private void deleteDataBeforeValidate(ExtendedDataEntity[] dataEntities) {
        StringBuilder sb = new StringBuilder();
        final String salaryfileNumberMsg = ResManager.loadKDString("档案编号", "PaySettingValidator_12", "swc-hsas-opplugin");
        final String errorMsg = ResManager.loadKDString("只能删除待生效的数据。", "PaySettingValidator_13", "swc-hsas-opplugin");

        List<Long> pkIds = getPkIds(dataEntities);

        // Ids come from the submitted entities, but status and file number are read from the
        // database, so the check uses the stored state rather than what the page sent.
        DynamicObject[] paySettings = queryPaySettings(pkIds);

        // 页面缓存中放入删除数据的档案编号，key:id , value：档案编号
        Map<Object, String> billNos = new HashMap<>(paySettings.length);

        // The cache is bound to the page id passed in the operation options; the map gets an entry
        // for every queried record, including records that fail the status check.
        String pageId = this.getOption().getVariableValue("pageId");
        SWCPageCache pageCache = new SWCPageCache(pageId);

        for (DynamicObject dbObj : paySettings) {
            // 放入缓存
            sb.setLength(0);
            sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number"));
            billNos.put(dbObj.getLong("id"), sb.toString());

            // 校验前台传入的数据是否存在 零散
            if (!"A".equals(dbObj.getString("status"))) {
                // 零散数据，提示数据不能删除
                ExtendedDataEntity dataEntity = getExtendedDataEntityById(dbObj.getLong("id"));

                // 档案编号10000012:只能删除待生效的数据。
                sb.setLength(0);
                sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number")).append(':').append(errorMsg);
                addErrorMessage(dataEntity, sb.toString());
            }
        }
        // Written once after the loop, so the cache receives the numbers for the whole batch
        // together.
        pageCache.put("paysettingBillNos", billNos);
    }

    private List<Long> getPkIds(ExtendedDataEntity[] dataEntities) {
        // 取出需要删除的所有id
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long pkId = dynamicObject.getLong("id");
            pkIds.add(pkId);
        }
        return pkIds;
    }

    private DynamicObject[] queryPaySettings(List<Long> pkIds) {
        // 查询所有删除数据
        QFilter idFilter = new QFilter("id", "in", pkIds);
        QFilter[] queryFilters = {idFilter};
        // entityKey is the validator's own entity, so the query reads the same entity the records
        // belong to, loading only the four listed fields.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityKey);
        String selectProperties = "id,status,masterid,salaryfile.number";
        DynamicObject[] paySettings = serviceHelper.query(selectProperties, queryFilters);
        return paySettings;
    }

    /**
     * Linear scan over the validator's dataEntities field, matching ids with compareTo; returns
     * null when no entity has the given id.
     */
    private ExtendedDataEntity getExtendedDataEntityById(Long id) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long pkId = dynamicObject.getLong("id");
            if (pkId.compareTo(id) == 0) {
                return dataEntity;
            }
        }
        return null;
    }
}
