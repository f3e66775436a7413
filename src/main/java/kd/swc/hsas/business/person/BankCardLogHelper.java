/*
 * Writes an operation log for a person's bank card into hsas_bankcardoplog. addOrDeleteBankCard
 * creates an empty log, fills its header through setLog, adds one entry filled by setLogEnt, and
 * saves the log. setLog has to run before the entry is added, because it clears the entry
 * collection it is given.
 */
package kd.swc.hsas.business.person;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行卡操作日志
 * 操作类型：A 放弃，B 新增，C 修改；明细行类型：C 调整前，D 调整后
 */
public class BankCardLogHelper {

    private static final String LOG_ENTITY = "hsas_bankcardoplog";

    /**
     * Used both as the property name of the log's entry collection and as the entity key when
     * creating an empty entry.
     */
    private static final String LOG_ENTRY = "hsas_bankcardoplogent";

    private BankCardLogHelper() {
    }

    /**
     * 新增(B)或放弃(A)银行卡时写一条日志：新增记调整后的卡信息，放弃记调整前的卡信息
     */
    public static void addOrDeleteBankCard(DynamicObject perBankCardObj, String opType) {
        SWCDataServiceHelper bankLogHelper = new SWCDataServiceHelper(LOG_ENTITY);
        DynamicObject bankLogObj = bankLogHelper.generateEmptyDynamicObject();
        DynamicObjectCollection bankLogEntryDyCollection = bankLogObj.getDynamicObjectCollection(LOG_ENTRY);
        setLog(bankLogObj, perBankCardObj, opType, bankLogEntryDyCollection);
        DynamicObject bankLogEntObj = bankLogHelper.generateEmptyEntryDynamicObject(LOG_ENTRY);
        // The row type follows the operation: opType "B" records the card as an after-change row
        // "D", and any other opType, "A" included, records a before-change row "C".
        setLogEnt(bankLogEntObj, perBankCardObj, "B".equals(opType) ? "D" : "C");
        bankLogEntryDyCollection.add(bankLogEntObj);
        // The header and its single entry are saved together in one call.
        bankLogHelper.save(new DynamicObject[] {bankLogObj});
    }

    /**
     * 日志表头：人员、银行卡、操作类型、操作人、操作时间；明细从空开始
     */
    public static void setLog(DynamicObject bankLogObj, DynamicObject perBankCardObj, String opType,
        DynamicObjectCollection bankLogEntryDyCollection) {
        // Person and card are stored as ids; the person id is read through the card's person
        // reference.
        bankLogObj.set("person", perBankCardObj.getLong("person.id"));
        bankLogObj.set("bankcard", perBankCardObj.getLong("id"));
        bankLogObj.set("optype", opType);
        // The operator is the current request user, and the operation time is the server's current
        // time.
        bankLogObj.set("operator", RequestContext.get().getUserId());
        bankLogObj.set("optime", new Date());
        // Emptying the entries here means a reused log object never carries old rows into the new
        // log.
        bankLogEntryDyCollection.clear();
    }

    /**
     * 日志明细：银行卡信息及行类型
     */
    public static void setLogEnt(DynamicObject bankLogEntObj, DynamicObject perBankCardObj, String changeType) {
        bankLogEntObj.set("changetype", changeType);
        // Referenced data such as bank, card purpose, account relation and currency are copied as
        // ids through their dotted paths; the plain fields are copied as values.
        bankLogEntObj.set("bankdeposit", perBankCardObj.getLong("bankdeposit.id"));
        bankLogEntObj.set("username", perBankCardObj.getString("username"));
        bankLogEntObj.set("bankcardnum", perBankCardObj.getString("bankcardnum"));
        bankLogEntObj.set("openadress", perBankCardObj.getString("openadress"));
        bankLogEntObj.set("enddate", perBankCardObj.getDate("enddate"));
        bankLogEntObj.set("cardpurpose", perBankCardObj.getLong("cardpurpose.id"));
        bankLogEntObj.set("mainaccount", perBankCardObj.getBoolean("mainaccount"));
        bankLogEntObj.set("accountrelation", perBankCardObj.getLong("accountrelation.id"));
        bankLogEntObj.set("currency", perBankCardObj.getLong("currency.id"));
        bankLogEntObj.set("description", perBankCardObj.getString("description"));
    }
}
