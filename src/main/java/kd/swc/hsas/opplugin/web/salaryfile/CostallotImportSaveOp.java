/*
 * Row-import save for cost-allocation configurations: registers CostallotImportSaveValidator and
 * cancels the save when the option variable op is "validate".
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.CostallotImportSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本分摊配置:行引入保存
 */
public class CostallotImportSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CostallotImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String validate = operateOption.getVariables().get("op");
        // A validate-only request is cancelled before the transaction starts, so nothing is
        // written to the database.
        if(SWCStringUtils.equals("validate",validate)) {
            e.setCancel(true);
        }

    }
    
}
