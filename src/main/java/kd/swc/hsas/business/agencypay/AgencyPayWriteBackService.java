/*
 * Writes payment state back to pay details and recomputes each calculation record's payment state
 * from its details. The two detail transitions, unpaid to paying and paying to unpaid, share one
 * conditional update that only touches details currently in the expected source state. The
 * recompute groups the details of the given calculation records by record, derives one state per
 * record and saves only the records whose state changed.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单反写服务：反写支付明细的支付状态，并按支付明细重算核算记录的支付状态
 */
public class AgencyPayWriteBackService {

    private static final String KEY_PAYSTATE = "paystate";

    /**
     * 代发单提交到资金后：未付款的明细变为付款中
     *
     * @param detailIds 支付明细ID
     */
    public void submitCasWriteBackDetail(Set<Long> detailIds) {
        changeDetailPayState(detailIds, PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYING.getCode());
    }

    /**
     * 代发单撤销提交后：付款中的明细退回未付款
     *
     * @param detailIds 支付明细ID
     */
    public void unSubmitCasWriteBackDetail(Set<Long> detailIds) {
        changeDetailPayState(detailIds, PayStateEnum.PAYING.getCode(), PayStateEnum.UNPAY.getCode());
    }

    /**
     * This is a guarded transition: a detail not in fromState is left as it is, so repeating the
     * same call changes nothing further. Null or empty input returns before any query is run.
     */
    private void changeDetailPayState(Set<Long> detailIds, String fromState, String toState) {
        if (detailIds == null || detailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query("id,paystate",
                new QFilter[]{new QFilter("id", "in", detailIds)});
        List<DynamicObject> changed = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            if (fromState.equals(detail.getString(KEY_PAYSTATE))) {
                detail.set(KEY_PAYSTATE, toState);
                changed.add(detail);
            }
        }
        // Only the changed details are passed, and the array may be empty when no detail was in
        // the source state.
        detailHelper.update(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 按支付明细重算核算记录的支付状态：
     * 无明细为未生成明细；全部已付款为已付款；有付款中或已付款的为付款中；
     * 有明细已生成代发单的为已生成代发单；其余为未付款
     *
     * @param caltableIds 核算记录ID
     */
    public void updateCaltablePayState(Set<Long> caltableIds) {
        if (caltableIds == null || caltableIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query("caltableid,paystate,agencypaystate",
                new QFilter[]{new QFilter("caltableid", "in", caltableIds)});
        // Details are grouped by calculation record ID so that each record's state is derived from
        // its own details only.
        Map<Long, List<DynamicObject>> caltableDetailMap = new HashMap<>(caltableIds.size());
        for (DynamicObject detail : details) {
            caltableDetailMap.computeIfAbsent(detail.getLong("caltableid"), k -> new ArrayList<>(16))
                    .add(detail);
        }
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] caltables = caltableHelper.query("id,paystate",
                new QFilter[]{new QFilter("id", "in", caltableIds)});
        List<DynamicObject> changed = new ArrayList<>(caltables.length);
        for (DynamicObject caltable : caltables) {
            // A record with no details gets null from the map, which computePayState treats the
            // same as an empty list.
            String payState = computePayState(caltableDetailMap.get(caltable.getLong("id")));
            // Records whose state already matches are skipped, so the update holds only real
            // changes.
            if (!payState.equals(caltable.getString(KEY_PAYSTATE))) {
                caltable.set(KEY_PAYSTATE, payState);
                changed.add(caltable);
            }
        }
        caltableHelper.update(changed.toArray(new DynamicObject[0]));
    }

    /**
     * The checks run in priority order: all paid, then any paying or partly paid, then any detail
     * already on an agency bill, and otherwise unpaid. For example, three details in states paid,
     * unpaid and unpaid give paidCount 1 of 3, so the result is paying even though no detail is in
     * the paying state.
     */
    private String computePayState(List<DynamicObject> details) {
        if (details == null || details.isEmpty()) {
            return PayStateEnum.UNCREATE.getCode();
        }
        int paidCount = 0;
        boolean paying = false;
        boolean generated = false;
        for (DynamicObject detail : details) {
            String payState = detail.getString(KEY_PAYSTATE);
            if (PayStateEnum.PAID.getCode().equals(payState)) {
                paidCount++;
            } else if (PayStateEnum.PAYING.getCode().equals(payState)) {
                paying = true;
            }
            // This flag is checked independently of the pay state, so it decides the result only
            // when no detail is paying or paid.
            if (AgencyPayStateEnum.GENERATED.getCode().equals(detail.getString("agencypaystate"))) {
                generated = true;
            }
        }
        // This line is reached only with at least one detail, so an all-paid list is never
        // confused with an empty one.
        if (paidCount == details.size()) {
            return PayStateEnum.PAID.getCode();
        }
        if (paying || paidCount > 0) {
            return PayStateEnum.PAYING.getCode();
        }
        if (generated) {
            return PayStateEnum.CREATEDBILL.getCode();
        }
        return PayStateEnum.UNPAY.getCode();
    }
}
