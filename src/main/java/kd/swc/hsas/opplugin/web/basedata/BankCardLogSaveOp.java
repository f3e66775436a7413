/*
 * Writes operation-log records when a personal bank card is saved, after the base class step has
 * run. Only the first entity of the batch is examined. An id of 0 means a new card, logged through
 * BankCardLogHelper.addOrDeleteBankCard with code B; when the option ischangemainaccount is
 * "true", the person's current active main card is also logged and set to non-main. A nonzero id
 * means an edit, logged as one header with two entry rows: the new values from the entity and the
 * stored values from the database.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.BankCardLogHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/*
 * @Description 银行卡保存操作日志
 */
public class BankCardLogSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the card fields used when the log rows are built from the entity.
        fieldKeys.add("person");
        fieldKeys.add("bankdeposit");
        fieldKeys.add("username");
        fieldKeys.add("bankcardnum");
        fieldKeys.add("openadress");
        fieldKeys.add("enddate");
        fieldKeys.add("cardpurpose");
        fieldKeys.add("mainaccount");
        fieldKeys.add("accountrelation");
        fieldKeys.add("currency");
        fieldKeys.add("description");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 先执行SWC基类beforeExecuteOperationTransaction逻辑，然后执行日志逻辑
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An id of 0 marks a card not yet stored, since this runs before the save transaction
        // writes it.
        if (0L == dataEntities[0].getLong("id")) {
            // 新建日志
            createLog(dataEntities[0]);
            // The value defaults to "false", so a missing option skips the main-account change.
            String isChangeMainAccount = getOption().getVariableValue("ischangemainaccount", "false");
            if ("true".equals(isChangeMainAccount)) {
                // 更新当前人员下其他主账号为非
                updateMainAccountSetLog(dataEntities[0]);
            }
        } else {
            // 修改
            modifyLog(dataEntities[0]);
        }
    }

    private void createLog(DynamicObject perBankCardObj) {
        BankCardLogHelper.addOrDeleteBankCard(perBankCardObj, "B");
    }

    private void modifyLog(DynamicObject perBankCardObj) {
        SWCDataServiceHelper bankLogHelper = new SWCDataServiceHelper("hsas_bankcardoplog");
        // Empty log header; the two rows built below are added to its entry collection.
        DynamicObject bankLogObj = bankLogHelper.generateEmptyDynamicObject();
        // 并在操作日志单据体中增加两行记录
        DynamicObjectCollection bankLogEntryDyCollection = bankLogObj.getDynamicObjectCollection("hsas_bankcardoplogent");
        // 调整后的银行卡详细信息：
        DynamicObject bankLogAfterEntObj = bankLogHelper.generateEmptyEntryDynamicObject("hsas_bankcardoplogent");

        // Header filled from the edited card with code C.
        BankCardLogHelper.setLog(bankLogObj, perBankCardObj, "C", bankLogEntryDyCollection);
        // The after-row is tagged D and built from the in-memory values, so it must be made before
        // perBankCardObj is reassigned below.
        BankCardLogHelper.setLogEnt(bankLogAfterEntObj, perBankCardObj, "D");
        // 调整前的银行卡详细信息，使用新建的单据体行
        DynamicObject bankLogBeforeEntObj = bankLogHelper.generateEmptyEntryDynamicObject("hsas_bankcardoplogent");
        SWCDataServiceHelper perBankcardHelper = new SWCDataServiceHelper("hsas_perbankcard");
        QFilter idFilter = new QFilter("id", "=", perBankCardObj.getLong("id"));
        // Reassigns the parameter to the stored row, so the before-row shows database values;
        // doing this before the after-row was built would make both rows show old values.
        perBankCardObj = perBankcardHelper.queryOne("bankdeposit.id,username,bankcardnum,openadress,enddate,cardpurpose.id,mainaccount,accountrelation.id,currency.id,description,person.id",
            new QFilter[] {idFilter});
        BankCardLogHelper.setLogEnt(bankLogBeforeEntObj, perBankCardObj, "C");
        // The after-row is added before the before-row.
        bankLogEntryDyCollection.add(bankLogAfterEntObj);
        bankLogEntryDyCollection.add(bankLogBeforeEntObj);
        bankLogHelper.save(new DynamicObject[] {bankLogObj});
    }

    private void updateMainAccountSetLog(DynamicObject bankCardObj) {
        SWCDataServiceHelper bankLogHelper = new SWCDataServiceHelper("hsas_bankcardoplog");
        DynamicObject bankLogObj = bankLogHelper.generateEmptyDynamicObject();
        // 并在操作日志单据体中增加两行记录
        DynamicObjectCollection bankLogEntryDyCollection = bankLogObj.getDynamicObjectCollection("hsas_bankcardoplogent");
        DynamicObject bankLogBeforeEntObj = bankLogHelper.generateEmptyEntryDynamicObject("hsas_bankcardoplogent");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
        Long personId = bankCardObj.getLong("person.id");
        // Together these select the person's card with status A and mainaccount 1; queryOne
        // returns one such row.
        QFilter qPersonIDFilter = new QFilter("person.id", "=", personId);
        QFilter qStatusFilter = new QFilter("status", "=", "A");
        QFilter qMainAccountFilter = new QFilter("mainaccount", "=", 1);
        DynamicObject perBankCardObj = serviceHelper.queryOne("bankdeposit.id,username,bankcardnum,openadress,enddate,cardpurpose.id,mainaccount,accountrelation.id,currency.id,description,person.id",
            new QFilter[] {qPersonIDFilter, qMainAccountFilter, qStatusFilter});
        BankCardLogHelper.setLog(bankLogObj, perBankCardObj, "C", bankLogEntryDyCollection);

        // The before-row is captured before mainaccount is cleared, so it shows 1 and the
        // after-row below shows 0.
        BankCardLogHelper.setLogEnt(bankLogBeforeEntObj, perBankCardObj, "C");
        perBankCardObj.set("mainaccount", 0);
        // 新建一个单据体行
        DynamicObject bankLogAfterEntObj = bankLogHelper.generateEmptyEntryDynamicObject("hsas_bankcardoplogent");
        BankCardLogHelper.setLogEnt(bankLogAfterEntObj, perBankCardObj, "D");
        bankLogEntryDyCollection.add(bankLogAfterEntObj);
        bankLogEntryDyCollection.add(bankLogBeforeEntObj);

        // The log is saved before the old main card is written back as non-main.
        bankLogHelper.save(new DynamicObject[] {bankLogObj});

        serviceHelper.update(new DynamicObject[] {perBankCardObj});
    }

}
