/*
 * On the "saveafteraudit" operation, sets status "D" on the first saved salary file when its
 * stored bsled date is already past. It then writes an hsas_filechangerecord row if payStatus
 * differs from the "oldPayStatus" value that an earlier step cached for the page.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * @Description 工资档案保存操作插件
 */
public class SalaryFileSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsled");// 根据期结束日期设置工资档案是否已离职
    }

    private static final Log logger = LogFactory.getLog(SalaryFileSaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Other operation keys, or null entities, skip all of this work.
        if (objs != null && "saveafteraudit".equals(e.getOperationKey())) {
            // Only the first entity is handled; any further entities get no status update and no
            // change record.
            DynamicObject salaryFile = objs[0];
            // 根据期结束日期设置工资档案是否已离职
            updateFileStatus(salaryFile);
            String newPayStatus = salaryFile.getString("payStatus");
            OperateOption operateOption = getOption();
            String pageId = operateOption.getVariableValue("pageId");
            SWCPageCache pageCache = new SWCPageCache(pageId);
            // The previous pay status comes from the page cache keyed by the "pageId" option
            // variable, not from the database.
            String oldPayStatus = pageCache.get("oldPayStatus", String.class);
            // 新加一条发薪状态变动记录
            logger.info("add paystatus change rrecord,salaryFileId =" + salaryFile.getPkValue() + ",oldPayStatus = "
                + oldPayStatus + ",newPayStatus=" + newPayStatus);
            // Equal statuses write nothing; for example, old value A and new value B produce one
            // record holding both values.
            if (newPayStatus.equals(oldPayStatus)) {
                return;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_filechangerecord");
            DynamicObject changeRecord = helper.generateEmptyDynamicObject();
            changeRecord.set("salaryfile", salaryFile.getPkValue());
            changeRecord.set("oldpaystatus", oldPayStatus);
            changeRecord.set("newpaystatus", newPayStatus);
            // The current request user is stored as both creator and modifier, and both timestamps
            // are the current time.
            String userId = RequestContext.get().getUserId();
            changeRecord.set("createtime", new Date());
            changeRecord.set("creator", userId);
            changeRecord.set("modifier", userId);
            changeRecord.set("modifytime", new Date());
            helper.saveOne(changeRecord);
            logger.info("add paystatus change record success,salaryFileId = " + salaryFile.getPkValue());
        }
    }

    private void updateFileStatus(DynamicObject salaryFile) {
        // 工资档案保存结束时判断档案是否离职，若是将离职设为是
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");

        // Reloads the file by id from hsas_salaryfile and updates that row directly, so the
        // in-memory salaryFile passed in keeps its old status.
        DynamicObject currSalaryFileDyobj = serviceHelper.queryOne(salaryFile.get("id"));
        Date bsled = currSalaryFileDyobj.getDate("bsled");
        // A null bsled, or one that is not before now, leaves the status unchanged.
        if (null != bsled && bsled.before(new Date())) {
            currSalaryFileDyobj.set("status", "D");
            serviceHelper.updateOne(currSalaryFileDyobj);
        }
    }

}
