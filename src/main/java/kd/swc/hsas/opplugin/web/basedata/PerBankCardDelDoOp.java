/*
 * Abandons personal bank cards inside the delete operation's transaction instead of removing their
 * rows. Each card is reloaded by id, given status "B", passed to BankCardLogHelper with "A", and
 * then updated.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.BankCardLogHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PerBankCardDelDoOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction( e );
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each card is loaded and updated on its own, so a batch of n cards makes n queries
            // and n updates.
            long id = dataEntity.getLong( "id" );
            doDeleteOrAbandon( id );
        }
    }
    private void doDeleteOrAbandon(long id){
        // Loads the card fields and reference ids listed here for the log helper and the update.
        // The log call comes before the update and receives the card already carrying status "B".
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper( "hsas_perbankcard" );
        QFilter qIdFilter = new QFilter( "id","=",id);
        DynamicObject perBankCardObj = serviceHelper.queryOne( "bankdeposit.id,username,bankcardnum," +
                "openadress,enddate,cardpurpose.id,mainaccount," +
                "accountrelation.id,currency.id,description,status,person.id", new QFilter[]{qIdFilter} );
		// 放弃
		perBankCardObj.set("status","B");
		BankCardLogHelper.addOrDeleteBankCard(perBankCardObj,"A");
		serviceHelper.update( new DynamicObject[]{perBankCardObj} );
    }
}
