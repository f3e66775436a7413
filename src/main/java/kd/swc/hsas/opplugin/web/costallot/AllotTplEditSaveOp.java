/*
 * Registers AllotTplEditSaveValidator after the base class's validators, so saving an allotment
 * template from its edit page runs that check first.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.web.costallot.validator.AllotTplEditSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-编辑页暂存按钮
 *
 */
public class AllotTplEditSaveOp extends SWCDataBaseOp {
	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new AllotTplEditSaveValidator());
	}
}
