/*
 * Adds the enable field to the properties loaded for the operation, so its data entities carry
 * that value.
 */
package kd.swc.hsas.opplugin.web.salaryrpt;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 定义薪酬福利报表允许自定义展示
 *
 */
public class SalaryRptShowSetOp extends SWCDataBaseOp {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		e.getFieldKeys().add("enable");
	}
	
}
