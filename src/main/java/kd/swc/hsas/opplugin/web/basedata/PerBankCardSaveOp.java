/*
 * Runs the bank card save with PerBankCardSaveValidator attached and sets status "A" on every card
 * in the batch at the start of the transaction.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.basedata.PerBankCardSaveValidator;

public class PerBankCardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator( new PerBankCardSaveValidator() );
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyobjs = e.getDataEntities();
        for (DynamicObject dyobj : dyobjs) {
            // The status is overwritten whatever value it held, so a card with status "B" that is
            // saved again becomes "A".
            dyobj.set( "status", "A" );
        }
    }
}
