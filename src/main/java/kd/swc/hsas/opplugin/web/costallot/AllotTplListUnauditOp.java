/*
 * Sets enable to "2" on each selected allotment template within the unaudit transaction, the
 * counterpart of the audit operation's "1"; a null entity array returns at once.
 */
package kd.swc.hsas.opplugin.web.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-列表反审核按钮
 *
 */
public class AllotTplListUnauditOp extends SWCDataBaseOp{
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dobjs = e.getDataEntities();
        if (dobjs == null) {
            return;
        }
        for (DynamicObject dynamicObject : dobjs) {
            dynamicObject.set("enable", "2");
        }
	}
}
