/*
 * Submit operation for agency pay bills. It registers AgencyPaySubmitValidator and sets the option
 * to show failed rows. After the operation transaction it sets each bill's billstatus to "B" and
 * saves the bills through hsas_agencypaybill. It then passes the entries' pay detail ids to
 * AgencyPayWriteBackService for detail write-back, and after that their calculation table ids for
 * the pay state update.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单 提交后操作
 */
public class AgencyPaySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry, its paydetail reference and billstatus are loaded because the
        // after-transaction step reads detail and caltable ids and writes billstatus.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("billstatus");
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgencyPaySubmitValidator());
	}

    /**
     * 提交时展示失败行
    * */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The option is set before the transaction runs, so it is already in place when the
        // operation executes.
        getOption().setVariableValue("pushandsave_showfailrow", "true");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Sets merge duplicates across bills, so two bills whose details share a calculation row
        // yield one caltable id.
        Set<Long> detailIdSet = new HashSet<>(dataEntities.length);
        Set<Long> calTableIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // The status is changed on the in-memory entity and is persisted only by the update
            // after the loop.
            dataEntity.set("billstatus", "B");
            detailIdSet.addAll(getDetailIds(dataEntity));
            calTableIdSet.addAll(getCaltablIds(dataEntity));
        }
        new SWCDataServiceHelper("hsas_agencypaybill").update(dataEntities);
        updateAndWriteBack(detailIdSet,calTableIdSet);
    }

    private Set<Long> getCaltablIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> calTableIdSet = new HashSet<>(ents.size());
        for (DynamicObject ent : ents) {
            // caltableid is read through the paydetail reference that onPreparePropertys loads.
            calTableIdSet.add(ent.getLong("paydetail.caltableid"));
        }
        return calTableIdSet;
    }

    /**
     * The returned list may hold repeats, which collapse once added to the caller's set.
     */
    private List<Long>  getDetailIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> ids = new ArrayList<>(ents.size());
        for (DynamicObject ent : ents) {
            ids.add(ent.getLong("paydetail.id"));
        }
        return ids;
    }

    private void updateAndWriteBack(Set<Long> detailIdSet, Set<Long> calTableIdSet ) {
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        // Detail write-back runs before the calculation table pay state update.
        service.submitCasWriteBackDetail(detailIdSet);
        service.updateCaltablePayState(calTableIdSet);
    }
}
