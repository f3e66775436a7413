/*
 * Guards deletion of template scope records. AllotTplScopeListDeleteValidator is added after the
 * base validators, and status, enable and the number fields of the linked admin org and template
 * are loaded onto each record.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.web.costallot.validator.AllotTplScopeListDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 适用范围删除插件
 *
 */
public class AllotTplScopeListDeleteOp extends SWCDataBaseOp{
	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new AllotTplScopeListDeleteValidator());
	}
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        // Dotted keys load one field of the referenced record, here its number.
        e.getFieldKeys().add("adminorg.number");
        e.getFieldKeys().add("allottpl.number");
    }
}
