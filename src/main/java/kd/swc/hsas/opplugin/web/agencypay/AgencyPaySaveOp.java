/*
 * Save operation for agency pay bills. When the iswriteback option allows it, it relinks pay
 * details inside the transaction. It builds a map from detail id to bill id out of the saved
 * bills' entries, then queries every detail that either points to a saved bill or appears in that
 * map. Listed details get their bill and GENERATED, and the rest get 0 and NOT_GENERATE. The
 * details are saved first, and the write-back service then updates the calculation table pay
 * state.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 代发单 保存操作
 */
public class AgencyPaySaveOp extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(AgencyPaySaveOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AgencyPaySaveValidator());
	}

    /**
     * 事务开始时对明细数据及核算大表进行反写
     * */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        String isWriteBackStr = variables.get("iswriteback");
        // A missing or empty value means write back; any other value that Boolean.parseBoolean
        // does not read as true, such as "no", skips it, while "TRUE" proceeds.
        if (SWCStringUtils.isNotEmpty(isWriteBackStr)) {
            boolean isWriteBack = Boolean.parseBoolean(isWriteBackStr);
            if (!isWriteBack) {
                log.info("本次保存代发单不会反写");
                return;
            }
        }
        log.info("本次保存代发单将会执行反写代码块，去反写核算任务和核算列表");
        log.info("开始反写时间："+ new Date());
        DynamicObject[] entities = e.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObjectCollection updateCols = new DynamicObjectCollection();
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(16);
        // Keys are pay detail ids and values are the bill listing them; if two saved bills list
        // the same detail, the later bill in the array wins because put overwrites.
        Map<Long, Long> detailBillIdMap = Maps.newHashMapWithExpectedSize(16);
        // 先获取传输的数据
        for (DynamicObject entity : entities) {
            DynamicObjectCollection ents = entity.getDynamicObjectCollection("entryentity");
            long billId = entity.getLong("id");
            getPayDetailBillMap(ents, billId, detailBillIdMap);
            billIds.add(billId);
        }
        DynamicObjectCollection allPaydetails = new DynamicObjectCollection();
        Set<Long> caltableIdSet = Sets.newHashSetWithExpectedSize(16);
        // 再找出所有试算结果（这些试算结果 是当前代发单不在他们，要重置掉）、现有 保存的代发单下的明细
        queryPayDetail(allPaydetails, caltableIdSet, billIds, detailBillIdMap.keySet());
        for (DynamicObject paydetail : allPaydetails) {
            long paydetailId = paydetail.getLong("id");
            // If bill 10 used to hold details 1 and 2 and now lists 2 and 3, the query returns 1,
            // 2 and 3; details 2 and 3 map to 10 and become GENERATED, while 1 is missing from the
            // map and is reset to 0 and NOT_GENERATE.
            Long billId = detailBillIdMap.get(paydetailId);
            if (billId != null) {
                paydetail.set("agencypaybill", billId);
                paydetail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
            } else {
                paydetail.set("agencypaybill", 0L);
                paydetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            }
            updateCols.add(paydetail);
        }

        // The collection is copied into a presized array because the helper's update takes an
        // array.
        DynamicObject[] payDetailArray = new DynamicObject[updateCols.size()];
        payDetailArray = updateCols.toArray(payDetailArray);
        log.info("1、反写明细开始时间："+ new Date());
        // Details are written before the calculation table update below.
        helper.update(payDetailArray);
        log.info("1、反写明细完成时间："+ new Date());
        log.info("2、反写核算大表开始时间："+ new Date());
        updateCaltablePaystate(caltableIdSet);
        log.info("2、反写核算大表完成时间："+ new Date());
        log.info("完成反写时间："+ new Date());
    }

    private void updateCaltablePaystate(Set<Long> caltableIdSet ) {
        AgencyPayWriteBackService writeBackService =  new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(caltableIdSet);
    }

    private void queryPayDetail(DynamicObjectCollection allPaydetails, Set<Long> caltableIdSet,
        Set<Long> billIds, Set<Long> allDetailIds ) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // The OR joins the bill condition and the detail id condition into one filter, so each
        // detail is returned once even if it matches both.
        QFilter filter = new QFilter("agencypaybill.id", "in", billIds);
        filter.or("id", "in", allDetailIds);
        QFilter[] filters = new QFilter[]{filter};
        String selectProperties = "id,agencypaybill,agencypaystate,caltableid";
        DynamicObject[] cols = detailHelper.query(selectProperties, filters);
        for (DynamicObject col : cols) {
            // Caltable ids are taken from both linked and reset details, so rows that lose a
            // detail are updated as well.
            caltableIdSet.add(col.getLong("caltableid"));
            allPaydetails.add(col);
        }
    }

    private void getPayDetailBillMap(DynamicObjectCollection ents, Long bill,
        Map<Long, Long> detailBillIdMap) {
        for (DynamicObject ent : ents) {
            // The detail id is read through the entry's paydetail reference, and the bill id is
            // boxed once per entry.
            long paydetailId = ent.getLong("paydetail.id");
            detailBillIdMap.put(paydetailId, bill);
        }
    }
}
