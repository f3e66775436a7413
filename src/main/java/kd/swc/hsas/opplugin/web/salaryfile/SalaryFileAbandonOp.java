/*
 * Abandons salary files in two passes. Before the transaction it looks up, for each selected file,
 * the hsas_caltable rows that reference it. If any exist, it asks the user to confirm through an
 * interaction dialog. The answer comes back in the "interactionconfirmresult" option variable,
 * keyed by this class's full name, so the check first raises the dialog and on a later run reads
 * the reply. Inside the transaction every selected id is passed in one batch to
 * FileDBHelper.abandonSalaryFile.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileDBHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 工资档案废弃操作插件
 */
public class SalaryFileAbandonOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds "status" and "number" to the loaded fields; number is used in the reference message
        // built below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalaryFileAbandonValidator());
    }

    /**
     * 废弃时，弹窗提醒确认是否继续废弃
     *
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Null entities leave the operation uncancelled and show no prompt.
        if (dataEntities == null) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // The set counts distinct files while the message gets one line per referencing row, e.g.
        // file A with two references and B with one give three lines and a count of 2.
        HashSet<Long> keySet = new HashSet<>();

        for (DynamicObject dataEntity : dataEntities) {
            // Runs one query per selected file, returning caltask.number for each hsas_caltable
            // row whose salaryfile equals the file id.
            SWCDataServiceHelper serviceCalTableHelper = new SWCDataServiceHelper("hsas_caltable");
            QFilter qSalaryIdFilter = new QFilter("salaryfile", "=", dataEntity.getLong("id"));

            // 查询核算任务
            DynamicObject[] calTaskObjs = serviceCalTableHelper.query("caltask.number", new QFilter[] {qSalaryIdFilter});

            for (DynamicObject dynamicObject : calTaskObjs) {
                keySet.add(dataEntity.getLong("id"));
                message.append(String.format(
                    ResManager.loadKDString("%s: 该记录已经被核算任务%s引用", "SalaryFileAbandonOp_0", "swc-hsas-opplugin",
                        new Object[0]),
                    dataEntity.getString("number"), dynamicObject.getString("caltask.number")));

                message.append("\r\n");
            }
        }

        String tipMessage = String.format(ResManager.loadKDString("有%s份档案被核算任务引用，请确认是否继续废弃？",
            "SalaryFileAbandonOp_1", "swc-hsas-opplugin", new Object[0]), keySet.size());

        // The user is asked only when some reference was found; the operation is then cancelled
        // unless the answer is "Yes".
        if (!"".equals(message.toString())) {
            e.cancel = !showInteractionMessage(message, tipMessage);
        }
    }

    private boolean showInteractionMessage(StringBuilder message, String tipMessage) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult =
            InteractionConfirmResult.fromJsonString(confirmResultString);
        // A stored answer under this class's full name decides the outcome: "Yes" continues and
        // any other value cancels.
        if (confirmResult.getResults().containsKey("kd.swc.hsas.opplugin.web.salaryfile.SalaryFileAbandonOp")) {
            String result =
                confirmResult.getResults().get("kd.swc.hsas.opplugin.web.salaryfile.SalaryFileAbandonOp");
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        } else {
            // With no answer yet, the hsbp_tipconfirmdlg form gets the count summary and the
            // detail lines. Throwing KDInteractionException ends this pass so the reply can arrive
            // on a later run under the same key.
            InteractionContext interactionContext = new InteractionContext();
            Map<String, String> parameter = interactionContext.getCustShowParameter();
            interactionContext.setCustShowFormId("hsbp_tipconfirmdlg");
            parameter.put("tipmessage", tipMessage);
            parameter.put("message", message.toString());
            throw new KDInteractionException("kd.swc.hsas.opplugin.web.salaryfile.SalaryFileAbandonOp",
                interactionContext);
        }
    }

    /**
     * 批量更新工资档案废弃状态
     *
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs only once the cancel checks have passed, and abandons the ids of all selected rows
        // in a single batch call inside the operation transaction.
        super.beginOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        if (selectedRows == null) {
            return;
        }

        ArrayList<Long> idList = new ArrayList<>();
        for (DynamicObject selectedRow : selectedRows) {
            idList.add(selectedRow.getLong("id"));
        }
        // 直接更新工资档案废弃状态
        FileDBHelper.abandonSalaryFile(idList);
    }

}
