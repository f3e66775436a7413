/*
 * Delete plugin that registers HsasDelValidator and loads person.id onto each record, so the
 * person reference is present during validation.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.basedata.HsasDelValidator;

public class HsasDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("person.id");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new HsasDelValidator());
    }
    

}
