/*
 * Audit operation for calculation persons on the calculation table. It loads calstate, paystate,
 * salary file, calculation task and hold status, and registers CalTableAuditValidator after the
 * parent's validators. Inside the operation transaction it passes all data entities to
 * HSASCalListService.doAudit.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.opplugin.validator.cal.CalTableAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description:核算表中的核算人员基本信息标签页工具栏审核操作
 * 使用HSASCalListService服务
 */
public class CalTableAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calstate");
        fieldKeys.add("paystate");
        fieldKeys.add("salaryfile");
        fieldKeys.add("caltask");
        fieldKeys.add("onholdstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalTableAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The whole array goes to the service unfiltered; the fields added in onPreparePropertys
        // are the ones loaded on these objects for the service to read.
        DynamicObject[] checkedDyObjs = e.getDataEntities();

        // 使用核算管理服务
        HSASCalListService calService = new HSASCalListService();
        calService.doAudit(checkedDyObjs);
    }
}
