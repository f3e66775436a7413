/*
 * On a delete operation, this loads the status and linked salary file number of each selected
 * record and adds an error to every record whose status is not "A". It also stores a map from
 * record id to a file-number label in the page cache under the pageId option. validate dispatches
 * on the operate key, and any key other than "delete" runs no checks. deleteDataBeforeValidate
 * calls getPkIds, then querySalarystruAndSalaryFile, then getExtendedDataEntityById for each
 * failing row.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SalarystruValidator extends SWCDataBaseValidator {

    /**
     * 引擎校验执行的方法
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();

        if ("delete".equals(operateKey)){
            deleteDataBeforeValidate(dataEntities);
        }
    }

    private void deleteDataBeforeValidate(ExtendedDataEntity[] dataEntities){
        // One builder is reused and cleared with setLength(0) before each message, so no text
        // carries over from the label to the error text or between records.
        StringBuilder sb = new StringBuilder();
        String salaryfileNumberMsg = ResManager.loadKDString("档案编号", "SalarystruValidator_0","swc-hsas-opplugin");
        String errorMsg = ResManager.loadKDString("只能删除待生效的数据！", "SalarystruValidator_1", "swc-hsas-opplugin");
        List<Long> pkIds = getPkIds(dataEntities);
        DynamicObject[] salaryStruObjs = querySalarystruAndSalaryFile(pkIds);
        // The map is sized to the number of queried rows and is keyed by the boxed Long id.
        Map<Object, String> billNos = new HashMap<>(salaryStruObjs.length);
        String pageId = this.getOption().getVariableValue("pageId");
        SWCPageCache pageCache = new SWCPageCache(pageId);
        for (DynamicObject dbObj:salaryStruObjs) {
            sb.setLength(0);
            sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number"));
            billNos.put(dbObj.getLong("id"), sb.toString());
            // Only the exact status "A" passes; any other value, null included, adds an error such
            // as the label, the file number, a colon, then the error text.
            if (!"A".equals(dbObj.getString("status"))){
                // The queried row is matched back to its selected entity by id, because the error
                // message must be attached to an ExtendedDataEntity rather than to the query
                // result.
                ExtendedDataEntity dataEntity = getExtendedDataEntityById(dbObj.getLong("id"));
                sb.setLength(0);
                sb.append(salaryfileNumberMsg).append(dbObj.getString("salaryfile.number"))
                .append(':').append(errorMsg);
                this.addErrorMessage(dataEntity, sb.toString());
            }
        }
        // The map is put after the loop even when the query returned no rows, so the cache entry
        // always reflects the current batch.
        pageCache.put("salarystruBillNos", billNos);
    }

    //获取所有选中数据主键id
    private List<Long> getPkIds(ExtendedDataEntity[] dataEntities){
        // Ids keep the order of the selected entities, and duplicates are not removed.
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long pkId = dynamicObject.getLong("id");
            pkIds.add(pkId);
        }
        return pkIds;
    }

    //获取表单信息
    private DynamicObject[] querySalarystruAndSalaryFile(List<Long> pkIds){
        // A single "in" filter fetches all selected rows in one query, reading only the fields
        // checked above.
        QFilter idFilter = new QFilter("id", "in", pkIds);
        QFilter[] queryFilters = {idFilter};
        // The validator's entityKey decides which table is queried.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(this.entityKey);
        String selectProperties = "id,status,masterid,salaryfile.number";
        DynamicObject[] salaryStruObjs = serviceHelper.query(selectProperties, queryFilters);
        return salaryStruObjs;
    }

    //获取数据主键id对应的object
    private ExtendedDataEntity getExtendedDataEntityById(Long id){
        // This scans the validator's own dataEntities field and returns the first entity with an
        // equal id, or null when none matches; compareTo compares the Long values rather than the
        // references.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long pkId = dynamicObject.getLong("id");
            if (pkId.compareTo(id) == 0){
                return dataEntity;
            }
        }
        return null;
    }
}
