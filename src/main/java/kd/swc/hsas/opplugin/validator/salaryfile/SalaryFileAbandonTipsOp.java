/*
 * Operation plugin for abandoning salary files. It makes sure the file number is loaded, registers
 * the abandon tips validator, and after the transaction maps each entity id to a label made of a
 * localized prefix and the file number. That map is set as the operation result's bill numbers, so
 * result messages name records by file number instead of id.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 设置薪酬档案废弃提示操作插件
 */
public class SalaryFileAbandonTipsOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The field is added to the loaded properties so that getString("salaryfile.number") in
        // endOperationTransaction has data to read.
        fieldKeys.add("salaryfile.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalaryFileAbandonTipsValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The map is keyed by the entity's Long id, and each value is the display label for that
        // entity.
        Map<Object, String> billNos = new HashMap<>(dataEntities.length);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dataEntity : dataEntities) {
            String number = dataEntity.getString("salaryfile.number");
            String prefix = ResManager.loadKDString("档案编号", "HSASCalListHelper_6", "swc-hsas-business");
            sb.append(prefix).append(number);
            billNos.put(dataEntity.getLong("id"), sb.toString());
            // The builder is cleared so each label holds only its own entity's number.
            sb.setLength(0);
        }
        // Bill numbers are set only when at least one entity was processed.
        if(!billNos.isEmpty()){
            getOperationResult().setBillNos(billNos);
        }
    }
}
