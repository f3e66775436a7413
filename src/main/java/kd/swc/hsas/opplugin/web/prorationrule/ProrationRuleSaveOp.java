/*
 * Save operation for proration rules: makes the numerator and denominator fields load with the
 * saved entities and registers ProrationRuleSaveValidator to check them.
 */
package kd.swc.hsas.opplugin.web.prorationrule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.prorationrule.ProrationRuleSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 列表操作：保存
 */
public class ProrationRuleSaveOp  extends SWCDataBaseOp {

    /**
     * Without these two keys the numerator and denominator fields would not be loaded onto the
     * entities this operation and its validator receive.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("numerator");
        fieldKeys.add("denominator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProrationRuleSaveValidator());

    }
}
