/*
 * Reverses the submission of agency pay bills and writes the result back to the payment details
 * and calculation tables they reference. The operation first loads each bill's entries and their
 * linked payment detail, then runs the unsubmit validator. Before the transaction it collects the
 * bill IDs, payment detail IDs and calculation table IDs. It passes the bill IDs to the unsubmit
 * service, then resets the payment details and refreshes the table pay states, in that order.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.agencypay.AgencyPayMService;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPayUnSubmitValidator;

/**
 * hsas_agencypaybill撤销提交操作插件
 */
public class AgencyPayUnSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 单据操作插件，查询表后，添加字段
     * @param e
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The nested "entryentity.paydetail" key loads the linked payment detail, so getDetailIds
        // and getCaltablIds can read its fields.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity.paydetail");
    }

    /**
     * 添加校验器
     * @param e 事件
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgencyPayUnSubmitValidator());
    }

    /**
     * 操作执行事务前
     * @param e 事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 原表数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // The two sets remove repeated IDs across bills, so each payment detail and each
        // calculation table is written back once. They are sized by bill count only as an initial
        // capacity.
        List<String> billIds = new ArrayList<>(dataEntities.length);
        Set<Long> detailIdSet = new HashSet<>(dataEntities.length);
        Set<Long> calTableIdSet = new HashSet<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            billIds.add(dataEntity.getString("id"));
            detailIdSet.addAll(getDetailIds(dataEntity));
            calTableIdSet.addAll(getCaltablIds(dataEntity));
        }

        // Bills are unsubmitted before the payment details and table states are written back.
        AgencyPayMService.unSubmitCas(billIds);
        updateAndWriteBack(detailIdSet, calTableIdSet);
    }

    /**
     * 获取核算表Id
     * @param dataEntity 代发单/加工数据包
     * @return Set<Long>
     */
    private Set<Long> getCaltablIds(DynamicObject dataEntity) {
        // A bill with no entries adds nothing to either set.
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> calTableIdSet = new HashSet<>(ents.size());

        for (DynamicObject ent : ents) {
            // Reads the calculation table through the linked payment detail, so many entries from
            // one table collapse to one ID.
            calTableIdSet.add(ent.getLong("paydetail.caltableid"));
        }
        return calTableIdSet;
    }

    /**
     * 获取明细ID
     * @param dataEntity 原表数据
     * @return List<Long>
     */
    private List<Long> getDetailIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> ids = new ArrayList<>(ents.size());

        for (DynamicObject ent : ents) {
            ids.add(ent.getLong("paydetail.id"));
        }
        return ids;
    }

    /**
     * 撤销提交
     *
     * @param detailIdSet 支付明细ID
     */
    private void updateAndWriteBack(Set<Long> detailIdSet, Set<Long> calTableIdSet) {
        // The detail write-back runs before the table state update, which reads the table's
        // details.
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        // 支付明细回写
        service.unSubmitCasWriteBackDetail(detailIdSet);

        // 核算表支付状态回写
        service.updateCaltablePayState(calTableIdSet);
    }
}
