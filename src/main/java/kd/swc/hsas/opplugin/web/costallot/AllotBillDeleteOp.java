/*
 * When allotment bills are deleted, unlinks their detail records inside the same transaction. The
 * ids of the bills being deleted are collected, and every hsas_allotdetail row whose allot field
 * points to one of them is reset to the not-built state and saved.
 */
package kd.swc.hsas.opplugin.web.costallot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * @Description: 分配单-删除插件
 */
public class AllotBillDeleteOp extends AbstractOperationServicePlugIn {

    //未生成状态
    private static final String HAS_NOT_BUILD = "A";

    /**
     * 事务开始
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> billIdList = AllotBillHelper.getPkIdList(e.getDataEntities());
        // An empty id list skips the query, so no detail rows are read or written.
        if (!billIdList.isEmpty()) {
            modifyAllotDetailData(billIdList);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billno is added to the fields loaded onto the data entities, so it is present while the
        // operation runs.
        e.getFieldKeys().add("billno");
    }

    /**
     * 修改明细的分配单状态为未生成分配单
     *
     * @param billIdList
     */
    private void modifyAllotDetailData(List<Long> billIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("allot", "in", billIdList);
        // Only the four fields reset below are loaded, and only they are written back by update.
        DynamicObject[] allotDetailDyobjs = serviceHelper.query("allotbill, allotbillstatus,allotbillfeedback,allot", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(allotDetailDyobjs)) {
            for (DynamicObject allotDetailDyobj : allotDetailDyobjs) {
                // Status becomes A, the bill number and feedback text are blanked and allot is set
                // to 0, so no detail still references a deleted bill.
                allotDetailDyobj.set("allotbillstatus", HAS_NOT_BUILD);
                allotDetailDyobj.set("allotbill", "");
                allotDetailDyobj.set("allot", 0);
                allotDetailDyobj.set("allotbillfeedback", "");
            }
            // All changed rows are saved in one update call.
            serviceHelper.update(allotDetailDyobjs);
        }
    }
}
