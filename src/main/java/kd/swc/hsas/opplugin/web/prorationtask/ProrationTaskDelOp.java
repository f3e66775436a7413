/*
 * Registers ProrationTaskValidator for the delete operation on proration tasks, the same validator
 * the task save operation adds.
 */
package kd.swc.hsas.opplugin.web.prorationtask;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.prorationtask.ProrationTaskValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 折算任务：删除操作
 */
public class ProrationTaskDelOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new ProrationTaskValidator());
    }
}
