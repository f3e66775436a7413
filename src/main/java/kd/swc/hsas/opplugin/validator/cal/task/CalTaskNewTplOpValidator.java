package kd.swc.hsas.opplugin.validator.cal.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Rejects the operation for any template whose payroll group is missing or stored with enable "0";
 * the error is attached per template, so other templates in the batch are unaffected.
 */
public class CalTaskNewTplOpValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject tplDy =  extendedDataEntity.getDataEntity();
            Long payrollGrpId = tplDy.getLong("payrollgrp.id");
            SWCDataServiceHelper grpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
            QFilter qFilter = new QFilter("id", "=", payrollGrpId);
            // One query per template; a template whose group is unset or gone gets its own message.
            DynamicObject payrollGrpDy = grpHelper.queryOne("id, enable", qFilter.toArray());
            if (payrollGrpDy == null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "模板所依赖的薪资核算组不存在。", "CalTaskNewTplOpValidator_1", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            String enabled = payrollGrpDy.getString("enable");
            // Only the exact string "0" blocks; any other enable value, including empty, passes.
            if (SWCObjectUtils.equals(enabled, "0")) { // 0: 禁用状态
                addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "模板所依赖的薪资核算组被禁用。", "CalTaskNewTplOpValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
