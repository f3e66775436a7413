/*
 * Sets status "C" on every saved or submitted entity at the start of the transaction, whatever
 * status it held before.
 */
package kd.swc.hsas.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 人员相关页签新增/修改 保存/提交 op
 */
public class PersonRelatedPageCommonSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		DynamicObject[] dyobjs = e.getDataEntities();
		for (DynamicObject dyobj : dyobjs) {
			dyobj.set("status", "C");
		}
	}
}
