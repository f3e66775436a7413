/*
 * Delete operation for agency pay bills. It registers AgencyPayDeleteValidator and loads
 * entryentity.paydetail. Inside the operation transaction it clears the bill reference on every
 * pay detail linked to a deleted bill, setting the reference to 0 and the state to NOT_GENERATE.
 * It then asks AgencyPayWriteBackService to update the pay state of the affected calculation table
 * rows, after the detail update.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPayDeleteValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单 删除操作
 */
public class AgencyPayDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entries' paydetail field is added to the properties loaded for the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.paydetail");
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgencyPayDeleteValidator());
	}

    /**
     * 清除明细-代发单状态，并对核算大表一并写入
     * */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(entities.length);
        Set<Long> caltableIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject entity : entities) {
            long billId = entity.getLong("id");
            billIds.add(billId);
        }

        // Details are found by their own agencypaybill field, so every detail pointing to a
        // deleted bill is reset, whether or not the bill's entries list it.
        QFilter filter = new QFilter("agencypaybill", "in", billIds );
        QFilter[] filters = new QFilter[]{filter};
        String selectProperties = "agencypaybill,agencypaystate,caltableid,caltable.paystate";
        DynamicObject[] paydetails = detailHelper.query(selectProperties, filters);
        for (DynamicObject paydetail : paydetails) {
            paydetail.set("agencypaybill", 0L);
            paydetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            // The set merges duplicate ids, so three details on the same calculation row yield one
            // caltable id.
            caltableIdSet.add(paydetail.getLong("caltableid"));
        }
        // The update is issued even when no detail matched.
        detailHelper.update(paydetails);
        updateCaltablePaystate(caltableIdSet);
    }

    private void updateCaltablePaystate(Set<Long> caltableIdSet ) {
        AgencyPayWriteBackService writeBackService =  new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(caltableIdSet);
    }
}
