/*
 * Blocks an operation when some user holds the "modify" data mutex on a related record, and names
 * that user in the message. For formula entities ("hsas_formula") it checks the lock on each
 * referenced formula base. For any other entity it treats the entity ids as formula base ids and
 * checks the locks on every formula that references them. Lock holders are looked up in bos_user.
 * The id list and map passed in are filled by whichever check runs.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class FormulaCommonValidator extends SWCDataBaseValidator {
    /**
     * Used only to log a failure to close the data mutex.
     */
    private static final Log logger = LogFactory.getLog(FormulaCommonValidator.class);
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> formulaBaseMap = new HashMap<>(dataEntities.length);
        if (SWCStringUtils.equals("hsas_formula", getEntityKey())) {
            this.checkFormulaBaseIsLock(dataEntities, formulaBaseIdList, formulaBaseMap);
        } else  {
            this.checkFormulaIsLock(dataEntities, formulaBaseIdList, formulaBaseMap);
        }

    }

    /**
     * @Description 检查引用的公式基础信息是否被锁定。当公式被锁定时进行提示。
     */
    private void checkFormulaBaseIsLock(ExtendedDataEntity[] dataEntities, List<Long> formulaBaseIdList, Map<Long, ExtendedDataEntity> formulaBaseMap) {
        DynamicObject formula = null;

        // 公式引用的公式基础信息ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            formula = dataEntity.getDataEntity();
            // Two formulas that share a base add the id twice, and the map keeps only the last
            // entity. That is why the lock loop below scans every entity rather than the map.
            formulaBaseIdList.add(formula.getLong("formulabase.id"));
            formulaBaseMap.put(formula.getLong("formulabase.id"), dataEntity);
        }
        SWCDataServiceHelper formulaBaseHelper =  new SWCDataServiceHelper("hsas_formulabase");
        QFilter[] filters = new QFilter[]{ new QFilter("id", "in", formulaBaseIdList) };
        DynamicObject[] result = formulaBaseHelper.query("id,number", filters);
        // When no base rows exist there is nothing to check, and the mutex is never created.
        if (result == null || result.length == 0) {
            return;
        }

        // The group id makes the lookup use the same lock that the modify operation takes on
        // formula bases.
        String groupId = MutexHelper.getMutexGroupId("hsas_formulabase", "modify");
        DataMutex dataMutex = DataMutex.create();
        Long id = null;
        Map<String,String> mutex = null;
        for (DynamicObject obj : result) {
            id = (Long)obj.getPkValue();
            mutex = dataMutex.getLockInfo(String.valueOf(id),
                    groupId, "hsas_formulabase");

            // Null or empty lock info means nobody holds the lock on this record.
            if (mutex == null || mutex.size() == 0){
                continue;
            }
            String lockUserid = mutex.get("userid");
            String userName = getUserNameById(lockUserid);
            // Every formula of the locked base gets the message, not only one of them.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // id is unboxed here, so the two ids are compared by value.
                if (id == dataEntity.getDataEntity().getLong("formulabase.id")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%s正在编辑该记录，请稍后再试或联系系统管理员。", "FormulaCommonValidator_0", "swc-hsas-opplugin", new Object[0]), userName));
                }
            }
        }
        // The mutex is closed after all records are checked, and a failure to close is only
        // logged.
        try {
            dataMutex.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * @Description 检查引用的公式信息是否被锁定。当公式被锁定时进行提示。
     */
    private void checkFormulaIsLock(ExtendedDataEntity[] dataEntities, List<Long> formulaBaseIdList, Map<Long, ExtendedDataEntity> formulaBaseMap) {
        // 公式引用的公式基础信息ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The bill primary key is cast to Long and used as the formula base id.
            formulaBaseIdList.add((Long)dataEntity.getBillPkId());
            formulaBaseMap.put((Long)dataEntity.getBillPkId(), dataEntity);
        }
        SWCDataServiceHelper formulaHelper =  new SWCDataServiceHelper("hsas_formula");
        // Finds every formula whose formulabase is among the entity ids.
        QFilter[] filters = new QFilter[]{ new QFilter("formulabase", "in", formulaBaseIdList) };
        DynamicObject[] result = formulaHelper.query("id,formulabase", filters);
        if (result == null || result.length == 0) {
            return;
        }

        String groupId = MutexHelper.getMutexGroupId("hsas_formula", "modify");
        DataMutex dataMutex = DataMutex.create();
        Long id = null;
        Map<String,String> mutex = null;
        ExtendedDataEntity tempDataEntity = null;
        for (DynamicObject obj : result) {
            id = (Long)obj.getPkValue();
            mutex = dataMutex.getLockInfo(String.valueOf(id),
                    groupId, "hsas_formula");

            if (mutex == null || mutex.size() == 0){
                continue;
            }
            // Maps the locked formula back to the base entity being operated on, so the message
            // lands on that base. Example: base 10 with two locked formulas gets two messages.
            tempDataEntity = formulaBaseMap.get(obj.getLong("formulabase.id"));
            String lockUserid = mutex.get("userid");
            String userName = getUserNameById(lockUserid);
            addErrorMessage(tempDataEntity, String.format(ResManager.loadKDString(
                    "%s正在编辑该记录，请稍后再试或联系系统管理员。", "FormulaCommonValidator_0", "swc-hsas-opplugin", new Object[0]), userName));
        }
        try {
            dataMutex.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }
    /**
     * @Description 根据用户ID获取用户名
     */
    private String getUserNameById(String userid) {
        // Runs one query per locked record, so several locks mean several user lookups.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        QFilter[] filters = new QFilter[]{ new QFilter("id", "=", userid) };
        DynamicObject lockUser = helper.queryOne("name", filters);
        if ( null != lockUser) {
            return lockUser.getLocaleString("name").getLocaleValue();
        }
        // Returns null when no user row matches, and String.format then prints "null" in the
        // message.
        return null;
    }
}
