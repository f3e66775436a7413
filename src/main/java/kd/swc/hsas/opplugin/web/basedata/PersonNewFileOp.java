/*
 * Adds status and enable to the loaded fields and attaches PersonNewFileValidator for the new-file
 * operation.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.basedata.PersonNewFileValidator;

public class PersonNewFileOp extends AbstractOperationServicePlugIn {
    /**
     * The list is shared across instances and filled once in the static block; each
     * onPreparePropertys call appends both keys to that call's field list.
     */
    private static List<String> list = new ArrayList<>();

    static {
        list.add("status");
        list.add("enable");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(list);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new PersonNewFileValidator());
    }
}
