/*
 * Loads enable onto the selected templates and registers AllotTplListSettingValidator after the
 * base validators, so the settings action from the template list is checked before it runs.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.web.costallot.validator.AllotTplListSettingValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-列表设置按钮
 *
 */
public class AllotTplListSettingOp extends SWCDataBaseOp{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		e.getFieldKeys().add("enable");
	}

	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
		super.onAddValidators(e);
		e.addValidator(new AllotTplListSettingValidator());
	}
}
