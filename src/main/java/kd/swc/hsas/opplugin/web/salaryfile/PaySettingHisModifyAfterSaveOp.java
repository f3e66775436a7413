/*
 * Pay-setting history save: inherits the version confirmation and history write of the abstract
 * base and adds PaySettingValidator.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.PaySettingValidator;

/**
 * 发薪设置历史版本：保存操作
 */
public class PaySettingHisModifyAfterSaveOp extends AbstractSalaryFileSubTableHisEffectSaveOp {
    

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Keeping the super call keeps SalaryFileSubTableHisSaveValidator registered;
        // PaySettingValidator is added after it.
        super.onAddValidators(e);
        e.addValidator(new PaySettingValidator());
    }
    
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }
    }
}
