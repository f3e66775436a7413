/*
 * Sets enable to "1" on each selected allotment template within the audit transaction. A null
 * entity array returns at once, and the value is written only on the entities the operation
 * carries.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-列表审核按钮
 *
 */
public class AllotTplListAuditOp extends SWCDataBaseOp{
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dobjs = e.getDataEntities();
        if (dobjs == null) {
            return;
        }
        for (DynamicObject dynamicObject : dobjs) {
            dynamicObject.set("enable", "1");
        }
	}
}
