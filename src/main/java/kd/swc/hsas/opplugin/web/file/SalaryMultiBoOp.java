/*
 * Attaches SalaryMultiDateValidator to the operation's validators and adds no other logic, so
 * every check this operation makes comes from that validator.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryMultiDateValidator;

/**
 * 薪资档案物理多表操作插件
 */
public class SalaryMultiBoOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //新增校验器
        e.addValidator(new SalaryMultiDateValidator());
    }
}
