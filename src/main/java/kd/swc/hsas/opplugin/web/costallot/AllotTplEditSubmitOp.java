/*
 * Registers AllotTplEditSubmitValidator after the base class's validators, so submitting an
 * allotment template from its edit page runs that check first.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.web.costallot.validator.AllotTplEditSubmitValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-编辑页提交按钮
 *
 */
public class AllotTplEditSubmitOp extends SWCDataBaseOp{
	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new AllotTplEditSubmitValidator());
	}
}
