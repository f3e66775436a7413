/*
 * When allotment templates are disabled, sets enable to "0" on every hsas_allottplscope record
 * linked to a selected template. All matched records are saved in one update inside the operation
 * transaction, and a null entity array exits early.
 */
package kd.swc.hsas.opplugin.web.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 薪酬分配模板-列表停用按钮
 *
 */
public class AllotTplListDisableOp extends SWCDataBaseOp{
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dobjs = e.getDataEntities();
        if (dobjs == null) {
            return;
        }
        // 收集选中的分配模板ID
        List<Long> idList = new ArrayList<>(dobjs.length);
        for (DynamicObject dynamicObject : dobjs) {
            idList.add(dynamicObject.getLong("id"));
        }
        // 停用这些模板的适用范围记录
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        // The filter follows each scope record's allottpl reference to its id and matches it
        // against the ids collected above.
        QFilter qFilter = new QFilter("allottpl.id", "in", idList);
        String selectProperties = "enable";
        // Only enable is loaded, since it is the only field changed before update.
        DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("enable", "0");
        }
        serviceHelper.update(dynamicObjects);
	}
}
