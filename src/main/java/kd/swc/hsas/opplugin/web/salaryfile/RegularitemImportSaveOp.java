/*
 * Registers the regular-item import-save validator and, when the "op" option variable equals
 * "validate", cancels before the transaction so rows are validated but not saved.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.RegularitemImportSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class RegularitemImportSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new RegularitemImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        String validate = this.operateOption.getVariables().get("op");
        // Any other "op" value lets the save go ahead after the validator has run.
        if (SWCStringUtils.equals("validate", validate)) {
            e.setCancel(true);
        }
    }
}
