/*
 * Deletes allotment detail records by whole payroll calculation table. For the donothing_delete
 * operation, the selected details are mapped to their caltableid values, and any table for which
 * AllotDetailHelper.queryAllotDetailArrByCaltableIds returns a detail is dropped. Each remaining
 * table has allotstatus reset to A and all its details deleted. AllotDetailDeleteValidator is
 * registered after the base validators to check the selection first.
 */
package kd.swc.hsas.opplugin.web.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.opplugin.web.costallot.validator.AllotDetailDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 引用计算结果列表删除校验，判断有无已经生成分配单的数据，有则提示
 *
 */
public class AllotDetailDeleteOp extends SWCDataBaseOp {

    //无操作删除
    private static final String DELETE = "donothing_delete";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AllotDetailDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so they are present on the selected details while the validator
        // and this plugin run.
        e.getFieldKeys().add("allotbillstatus");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("caltableid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operatorKey = e.getOperationKey();
        // Only the donothing_delete key triggers the cleanup; any other operation key leaves the
        // data untouched here.
        if(DELETE.equals(operatorKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            //获取列表选中的分配明细ID集合
            List<Long> pkIds = AllotDetailHelper.getPkIds(dataEntities);
            // An empty selection skips both queries and the delete.
            if(!pkIds.isEmpty()){
                deleteAllotDetail(pkIds);
            }
        }
    }

    /**
     * 删除分配明细
     *
     * @param pkIds 分配明细ID集合
     */
    private void deleteAllotDetail(List<Long> pkIds) {
        //选中分配明细相关薪酬核算表
        DynamicObject[] allotDetailArr = AllotDetailHelper.queryAllotDetailArr("caltableid", pkIds);
        // One entry is added per returned detail, so a table shared by several selected details
        // appears several times.
        List<Long> calTableIds = new ArrayList<>(allotDetailArr.length);
        for (DynamicObject allotDetail : allotDetailArr) {
            calTableIds.add(allotDetail.getLong("caltableid"));
        }
        //从选中的分配明细相关薪酬核算表中去除存在未选中已生成分配单的
        DynamicObject[] allotedDetailArr = AllotDetailHelper.queryAllotDetailArrByCaltableIds("caltableid", calTableIds);
        List<Long> illegalCaltableIds = new ArrayList<>(allotedDetailArr.length);
        for (DynamicObject allotDetail : allotedDetailArr) {
            illegalCaltableIds.add(allotDetail.getLong("caltableid"));
        }
        // removeAll drops every occurrence of each excluded id; for example, selected details on
        // tables 10, 10 and 20, with table 20 returned by the second query, leave [10, 10].
        calTableIds.removeAll(illegalCaltableIds);
        //选中分配明细都已生成分配单的不处理
        if(calTableIds != null && calTableIds.size() > 0){
            //将未做任何处理的薪资核算表分配状态恢复成未分配
            SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
            // Duplicate ids in the list do not change the in filter, so each table is matched
            // once.
            QFilter qFilter = new QFilter("id", "in", calTableIds);
            DynamicObject[] calTableArr = caltableHelper.query("allotstatus,id", new QFilter[]{qFilter});
            for (DynamicObject calTable : calTableArr){
                // A is written on every matched table before its details are removed.
                calTable.set("allotstatus", "A");
            }
            caltableHelper.update(calTableArr);
            //删除明细
            QFilter delAllotDetailFilter = new QFilter("caltableid", "in", calTableIds);
            // The delete is by caltableid, not by the selected ids, so details of a kept table
            // that were not selected are removed as well.
            AllotDetailHelper.deleteAllotDetail(new QFilter[]{delAllotDetailFilter});
        }
    }
}
