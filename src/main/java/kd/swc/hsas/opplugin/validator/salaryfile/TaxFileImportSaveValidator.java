/*
 * Checks imported tax file records before save, unless the "normalsave" option is "true". Each
 * record first goes through the salary file relation check. Records that pass are grouped by
 * taxappnumber, and each group is pushed through SalaryTaxFileRelServiceHelper.pushTaxFilesByApp.
 * Any record returned as failed with a nonzero failreason gets a fatal error. Records that fail
 * the relation check never reach the push step.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税档案引入保存校验
 */
public class TaxFileImportSaveValidator extends SWCDataBaseValidator {
    private static Log LOGGER = LogFactory.getLog(TaxFileImportSaveValidator.class);

    @Override
    public void validate() {
        // When the variable is absent the default is "false", so the checks run unless a caller
        // sets it to exactly "true".
        if (SWCStringUtils.equals(getOption().getVariableValue("normalsave", "false"), "true")) {
            return;
        }
        // One helper on hsas_salarytaxfilerel is created once and shared by every record's
        // relation check.
        SWCDataServiceHelper salaryTaxFileRelHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        Map<String, List<DynamicObject>> taxFileMap = new HashMap<>(16);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxfiletmp = dataEntity.getDataEntity();
            // 个税档案数据校验
            if (localValidate(dataEntity, taxfiletmp, salaryTaxFileRelHelper)) {
                String taxAppNumber = taxfiletmp.getString("taxappnumber");
                // Records with app numbers P, P and Q form two groups, P with two records and Q
                // with one, so the push runs twice; a null app number is a valid HashMap key and
                // forms its own group.
                if (!taxFileMap.containsKey(taxAppNumber)) {
                    taxFileMap.put(taxAppNumber, new ArrayList<>(10));
                }
                List<DynamicObject> taxFileList = taxFileMap.get(taxAppNumber);
                taxFileList.add(taxfiletmp);
            }
        }
        LOGGER.info("个税档案关联发薪校验结束");
        // The push step is skipped when the batch is empty or every record failed the relation
        // check.
        if (taxFileMap.size() > 0) {
            pushTaxFilesByApp(dataEntities, taxFileMap);
        }
        LOGGER.info("个税档案调用接口校验结束");

    }

    // 个税档案数据校验
    private boolean localValidate(ExtendedDataEntity dataEntity, DynamicObject taxfiletmp,
                                  SWCDataServiceHelper salaryTaxFileRelHelper) {
        // The relation check is currently the only local check on a record.
        return validateRel(dataEntity, taxfiletmp, salaryTaxFileRelHelper);
    }

    // 个税档案关联发薪校验
    private boolean validateRel(ExtendedDataEntity dataEntity, DynamicObject taxfiletmp,
                                SWCDataServiceHelper salaryTaxFileRelHelper) {
        // 个税档案上的员工档案
        DynamicObject salaryFile = taxfiletmp.getDynamicObject("salaryfile");
        // 增员申报齐套性确认
        boolean addtaxfilecheckbox = salaryFile.getBoolean("addtaxfilecheckbox");
        // The call passes 0L and the salary file's addtaxfilecheckbox flag; a failed result adds a
        // fatal error with the returned message and keeps the record out of the push groups.
        BaseResult<Object> result =
            SalaryTaxFileRelServiceHelper.validateRel(taxfiletmp, salaryFile, 0L, addtaxfilecheckbox,
                salaryTaxFileRelHelper);
        if (!result.isSuccess()) {
            this.addFatalErrorMessage(dataEntity, result.getMessage());
            return false;
        }
        return true;
    }

    private void pushTaxFilesByApp(ExtendedDataEntity[] dataEntities, Map<String, List<DynamicObject>> taxFileMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : taxFileMap.entrySet()) {
            BatchResult<DynamicObject> batchResult =
                SalaryTaxFileRelServiceHelper.pushTaxFilesByApp(entry.getKey(), 1, entry.getValue());
            if (!batchResult.isSuccess()) {
                List<DynamicObject> failTaxFileList = batchResult.getFailResult();
                // Failed rows are indexed by id so each entity can be matched to its result in
                // constant time.
                HashMap<Long, DynamicObject> failTaxFileMap = new HashMap<>(failTaxFileList.size());
                failTaxFileList.forEach(obj -> {
                    failTaxFileMap.put(obj.getLong("id"), obj);
                });
                // Every entity in the batch is scanned, not only the current group, so matching
                // relies on the id alone.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject taxFileTmp = dataEntity.getDataEntity();
                    Long id = taxFileTmp.getLong("id");
                    if (failTaxFileMap.containsKey(id)) {
                        taxFileTmp = failTaxFileMap.get(id);
                        int failreason = taxFileTmp.getInt("failreason");
                        String failmsg = taxFileTmp.getString("failmsg");
                        // A failed row whose failreason is 0 adds no message.
                        if (failreason != 0) {
                            this.addFatalErrorMessage(dataEntity, failmsg);
                        }
                    }
                }
            }
        }
    }

}
