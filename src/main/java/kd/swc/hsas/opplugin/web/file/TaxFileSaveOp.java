/*
 * Save plugin for tax files that adds SalaryFileSaveValidator ahead of the parent class validators
 * and loads extra fields for them. When the operate option's "op" variable equals "validate", the
 * operation is cancelled just before its transaction, so a caller can run the validators without
 * saving.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 个税档案保存插件
 */
public class TaxFileSaveOp extends SWCCoreBaseBillOp {

    public static final String VALIDATE = "validate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys make the framework load the person, organisation, tax region, unit and status
        // fields with the data entities, so validators can read them without querying again.
        fieldKeys.add("person.id");
        fieldKeys.add("org");
        fieldKeys.add("org.id");
        fieldKeys.add("taxregion");
        fieldKeys.add("depcytype");
        fieldKeys.add("adminorg");
        fieldKeys.add("attachadminorg");
        fieldKeys.add("empgroup");
        fieldKeys.add("taxunit");
        fieldKeys.add("admindivision");
        fieldKeys.add("masterid");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalaryFileSaveValidator());
        // The tax file validator is registered before the ones the parent class adds.
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String validate = operateOption.getVariables().get("op");
        //仅做校验时，取消后续的操作执行
        if (SWCStringUtils.equals(VALIDATE, validate)) {
            e.setCancel(true);
        }
    }

}
