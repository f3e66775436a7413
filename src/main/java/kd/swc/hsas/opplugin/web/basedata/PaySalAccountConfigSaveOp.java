/*
 * Save plugin whose only effect is registering PaySalAccountConfigSaveValidator. It adds no fields
 * to load and does nothing when the transaction begins.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.basedata.PaySalAccountConfigSaveValidator;

public class PaySalAccountConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PaySalAccountConfigSaveValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }


}
