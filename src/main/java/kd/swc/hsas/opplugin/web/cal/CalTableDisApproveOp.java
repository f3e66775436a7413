/*
 * Reverses approval of calculation persons. Depending on the isdeldetail option it chooses which
 * persons' pay details HSASCalListService deletes and resets their pay state to not created. It
 * then sets every per-period proration row of all processed persons back to the audit calculation
 * state and the not-created pay state through the hsas_caltable helper. It loads paystate,
 * calstate, salary file number, hold status and salary status, and registers
 * CalTableDisApproveValidator after the parent's validators.
 */
package kd.swc.hsas.opplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.opplugin.validator.cal.CalTableDisApproveValidator;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description:"核算人员基本信息"标签页工具栏反审批，删除薪酬的发放明细并更新核算状态和发放状态
 */
public class CalTableDisApproveOp extends AbstractOperationServicePlugIn {
    private static final String KEY_PAYSTATE = "paystate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(KEY_PAYSTATE);
        fieldKeys.add("calstate");
        fieldKeys.add("salaryfilev.number");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("salarystatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalTableDisApproveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, String> variables = this.getOption().getVariables();
        String isDelDetailStr = variables.get("isdeldetail");
        List<Long> rowList = new ArrayList<>(10);
        boolean isDelDetail = false;
        // A missing or empty option means false, and Boolean.parseBoolean also returns false for
        // any text other than true, ignoring case.
        if (SWCStringUtils.isNotEmpty(isDelDetailStr)) {
            isDelDetail = Boolean.parseBoolean(isDelDetailStr);
        }
        // Delete-detail mode: every unpaid person qualifies, as does a released person whose pay
        // state is created bill.
        if (isDelDetail) {
            // 需要删除明细
            DynamicObject[] entities = e.getDataEntities();
            List<Long> pkList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject entity : entities) {
                // paystate is read again after this reset, so a person reset here no longer
                // matches the unpaid test that follows and is added to pkList only once.
                if (SWCStringUtils.equals(entity.getString(KEY_PAYSTATE), PayStateEnum.UNPAY.getCode())) {
                    pkList.add(entity.getLong("id"));
                    entity.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
                }
                String onholdstatus = entity.getString("onholdstatus");
                String paystate = entity.getString(KEY_PAYSTATE);
                if (SWCStringUtils.equals(onholdstatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                        && SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode())) {
                    pkList.add(entity.getLong("id"));
                    entity.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
                }
                // A person whose hold status is not the release code keeps a created-bill pay
                // state and its details.
                if (SWCStringUtils.equals(onholdstatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                        && SWCStringUtils.equals(paystate, PayStateEnum.CREATEDBILL.getCode())) {
                    pkList.add(entity.getLong("id"));
                    entity.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
                }
                // Every entity goes into rowList whether or not it matched, so all of them get
                // their proration rows reset below.
                rowList.add(entity.getLong("id"));
            }
            HSASCalListService service = new HSASCalListService();
            // In this mode deletePayDetail is called even when pkList is empty.
            service.deletePayDetail(pkList);
        } else {
            //手动反审核时，将解禁后的未发放或已生成单据的明细数据都删除
            DynamicObject[] dataEntities = e.getDataEntities();
            // Manual mode: only persons whose hold status equals the release code, compared as a
            // string, and whose pay state is unpaid or created bill are reset and have their
            // details deleted. For example, an unpaid person who is not released keeps both its
            // details and its unpaid state.
            List<Long> releasePkList = new ArrayList<>(dataEntities.length);
            for (DynamicObject object : dataEntities) {
                String onholdstatus = object.getString("onholdstatus");
                String paystate = object.getString(KEY_PAYSTATE);
                if (SWCStringUtils.equals(onholdstatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                        && SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode())) {
                    releasePkList.add(object.getLong("id"));
                    object.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
                }
                if (SWCStringUtils.equals(onholdstatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))
                        && SWCStringUtils.equals(paystate, PayStateEnum.CREATEDBILL.getCode())) {
                    releasePkList.add(object.getLong("id"));
                    object.set(KEY_PAYSTATE, PayStateEnum.UNCREATE.getCode());
                }
                rowList.add(object.getLong("id"));
            }
            // The service is created and called only when at least one id qualifies.
            if (!releasePkList.isEmpty()) {
                HSASCalListService service = new HSASCalListService();
                service.deletePayDetail(releasePkList);
            }
        }

        // In both modes the proration rows are reset for all entities, whichever details were
        // deleted.
        DynamicObject[] childObjs = getDisApproChildList(rowList);
        // 更新核算人员分录
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        calTableHelper.update(childObjs);
    }

    /**
     * For each id in list order, looks up its proration rows, sets calstate to audit and paystate
     * to not created on each, and appends them. Ids with no rows are skipped, so an empty list
     * gives an empty array.
     */
    private DynamicObject[] getDisApproChildList(List<Long> successList) {
        // calstate、paystate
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
                obj.set("calstate", CalStateEnum.AUDIT.getCode());
                obj.set("paystate", PayStateEnum.UNCREATE.getCode());
                rslist.add(obj);
            }
        }

        // 放入数组
        DynamicObject[] rsObjs = new DynamicObject[rslist.size()];
        rslist.toArray(rsObjs);
        return rsObjs;
    }

    /**
     * The empty body overrides the return stage with no handling of its own, and the parent method
     * is not called.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
    }

}
