/*
 * After the approval transaction, sets every per-period proration row of the processed calculation
 * persons to the approval calculation state. It loads paystate, calstate, salary file number and
 * hold status, and adds CalTableApproveValidator after the parent's validators.
 * endOperationTransaction collects the entity ids, getChildList fetches and marks their proration
 * rows, and the hsas_caltable data helper writes them back.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.opplugin.validator.cal.CalTableApproveValidator;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description:核算表中的核算人员基本信息标签页工具栏操作审批完成后更新核算状态
 */
public class CalTableApproveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystate");
        fieldKeys.add("calstate");
        fieldKeys.add("salaryfilev.number");
        fieldKeys.add("onholdstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalTableApproveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        // All data entities that reach this callback are collected without filtering; the capacity
        // of 10 only sizes the list.
        List<Long> successList = new ArrayList<>(10);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            successList.add(dataEntity.getLong("id"));
        }

        DynamicObject[] childObjs = getChildList(successList);
        // 更新核算人员分录
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Only the proration rows are written here; the main calculation person rows are not
        // changed by this method.
        calTableHelper.update(childObjs);
    }

    /**
     * Looks up the proration rows of all ids in one call, then for each id in list order sets
     * calstate on its rows and appends them. An id with no entry in the map is skipped, so an
     * empty list or no proration data gives an empty array.
     */
    private DynamicObject[] getChildList(List<Long> successList) {
        // calstate
        // 按期间核算
        Map<Long, List<DynamicObject>> prorationMap =
            HandleProrationHelper.getCaltableProrationData(successList);
        List<DynamicObject> rslist = new ArrayList<>(10);
        // 循环核算人员
        for (Long id : successList) {
            List<DynamicObject> childObjs = prorationMap.get(id);
            if (childObjs == null) {
                continue;
            }
            for (DynamicObject obj : childObjs) {
                obj.set("calstate", CalStateEnum.APPROVAL.getCode());
                rslist.add(obj);
            }
        }

        // 放入数组
        DynamicObject[] rsObjs = new DynamicObject[rslist.size()];
        rslist.toArray(rsObjs);
        return rsObjs;
    }
}
