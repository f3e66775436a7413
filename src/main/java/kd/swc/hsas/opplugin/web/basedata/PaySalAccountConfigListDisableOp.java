/*
 * Disable plugin that, before the transaction, narrows the valid entities the operation acts on
 * when the isIgnore option reads true. Otherwise it keeps all of them.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class PaySalAccountConfigListDisableOp extends AbstractOperationServicePlugIn {

    private static final String IS_IGNORE = "isIgnore";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        RefObject<String> isIgnore = new RefObject<>();
        // If isIgnore is absent or does not parse as true, every valid entity is kept.
        // Boolean.parseBoolean treats anything other than "true", in any letter case, as false.
        if(this.getOption().tryGetVariableValue(IS_IGNORE, isIgnore)) {
            if(Boolean.parseBoolean(isIgnore.getValue())) {
                for(ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
                    if(ignoreDataValidate(dataEntity)) {
                        passDataEntitys.add(dataEntity);
                    }
                }
            } else {
                passDataEntitys.addAll(e.getValidExtDataEntities());
            }
        } else {
            passDataEntitys.addAll(e.getValidExtDataEntities());
        }

        // The framework's list is rebuilt in place, so the filtered set is what the transaction
        // receives; if every entity was dropped, the list stays empty.
        e.getValidExtDataEntities().clear();
        if(!passDataEntitys.isEmpty()) {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }


    private boolean ignoreDataValidate(ExtendedDataEntity dataEntity) {
        DynamicObject object = dataEntity.getDataEntity();
        // Entities whose status is C and whose enable is the string 1 are dropped. Example: an
        // entity with status C and enable 0 is kept.
        if("C".equals(object.get("status")) && "1".equals(object.get("enable"))) {
            return false;
        }

        return true;
    }

}
