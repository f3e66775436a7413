/*
 * Deletes calculation persons from a calculation task: it asks for the calstate and salary file
 * number fields and registers CalPersonDeleteValidator. Inside the operation transaction it
 * deletes the persons and then their per-period proration rows, both keyed by the entity ids and
 * the task id read from the calTaskId option.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.opplugin.validator.cal.CalPersonDeleteValidator;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description:删除核算人员，并删除其按期间核算的非分录行，核算任务id取自操作参数calTaskId
 */
public class CalPersonDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calstate");
        fieldKeys.add("salaryfile.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalPersonDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Long.valueOf throws NumberFormatException when the calTaskId option is missing or not
        // numeric, so the operation stops before either delete runs.
        Long calTaskId = Long.valueOf(this.getOption().getVariableValue("calTaskId"));

        DynamicObject[] dataEntities = e.getDataEntities();
        // 核算人员id
        List<Long> ids = new ArrayList<>(dataEntities.length);
        // Only the ids are needed, and both deletes use the same list in the same order, person
        // rows first and proration rows second.
        for (DynamicObject dynamicObject : dataEntities) {
            ids.add(dynamicObject.getLong("id"));
        }
        // 删除核算人员
        CalPayrollTaskHelper.deleteCalPerson(calTaskId, ids);
        // 删除按期间核算核算人员的非分录行

        HandleProrationHelper.deleteProration(ids, calTaskId);
    }

}
