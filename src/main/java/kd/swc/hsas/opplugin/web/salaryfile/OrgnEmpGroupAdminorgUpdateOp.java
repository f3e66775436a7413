/*
 * Row save for organisation position records of a salary file. It loads adminorg and salaryfile,
 * and inside the transaction it copies the row's admin org and employee group onto the referenced
 * salary file and updates that file. This is skipped for import and first saves.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 组织任职信息(档案)：行保存操作插件
 */
public class OrgnEmpGroupAdminorgUpdateOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys=e.getFieldKeys();
        fieldKeys.add("adminorg");
        fieldKeys.add("salaryfile");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables=operateOption.getVariables();
        // Only the presence of the "import" or "firstsave" key matters, not its value. Only the
        // first data entity is used to update the file.
        if(!variables.containsKey("import") && !variables.containsKey("firstsave")){
            updateSalaryFileAdminOrg(e.getDataEntities()[0]);
        }
    }

    /**
     * 更新档案的行政组织
     */
    private void updateSalaryFileAdminOrg(DynamicObject dyobj){
        SWCDataServiceHelper serviceHelper=new SWCDataServiceHelper("hsas_salaryfile");
        // If the referenced salary file no longer exists, nothing is updated.
        DynamicObject salaryFileDyobj= serviceHelper.queryOne(dyobj.get("salaryfile.id"));
        if(null != salaryFileDyobj){
            // The admin org is set by id, while empgroup is passed on as the row's value as it
            // stands.
            salaryFileDyobj.set("adminorg",dyobj.get("adminorg.id"));
            salaryFileDyobj.set("empgroup",dyobj.get("empgroup"));
            SaveServiceHelper.update(salaryFileDyobj);
        }


    }


}
