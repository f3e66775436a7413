/*
 * Runs the save operation for calculation rules by loading the fields that its validators and its
 * own steps read, then registering three validators. Before the transaction, it puts the stored
 * country and area type back onto existing rules and works through up to five confirmation
 * prompts. A prompt is raised only when the caller put its message key into the operation options,
 * and it is shown by throwing KDInteractionException, which ends the current pass. The user's
 * answer comes back in the interactionconfirmresult option under getInteractionSponore, and a key
 * marked with the _finish suffix is not asked again, so one prompt is settled per pass.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupAndCalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleSaveValidator;
import kd.swc.hsas.opplugin.validator.basedata.CheckFormulaDependOnSItemValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 计算规则保存前操作
 */
public class CalRuleSaveOp extends SWCDataBaseOp {
    /**
     * Used twice: joined as "country,areatype" for the select list in filterCountryUpdate, and
     * iterated as the fields copied from the stored row onto the rule being saved.
     */
    private static final String[] areatypeFields = new String[]{"country", "areatype"};

    /**
     * 预加载的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
        fieldKeys.add("calruleitementry");
        fieldKeys.add("formula");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("isconvert");
        fieldKeys.add("customprorationrule");
        fieldKeys.add("prorationrule");
        fieldKeys.add("country");
        fieldKeys.add("areatype");

    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRuleSaveValidator());
        e.addValidator(new CheckFormulaDependOnSItemValidator());
        e.addValidator(new CalItemGroupAndCalRuleImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // id不为0的记录国家（country）和地区类型不可更改；
        filterCountryUpdate(e.getDataEntities());
        // The country overwrite runs before any prompt, so it is repeated on every pass that
        // follows an answered prompt. Once an answer other than Yes cancels the operation,
        // e.isCancel() is true and each later call returns at once.
        showInteractionMessage(e, "confirmNoPayItem");
        showInteractionMessage(e, "confirmMsg");

        showInteractionMessage(e, "confirmTotalSalNoFormulaMsg");
        showInteractionMessage(e, "confirmNetSalNoFormulaMsg");
        showInteractionMessage(e, "confirmAllSalNoFormulaMsg");
    }

    private void showInteractionMessage(BeforeOperationArgs e, String messageKey) {
        // A prompt is raised only if no earlier prompt has cancelled, the caller set the
        // messageKey option, and no earlier pass set messageKey_finish. Example: with confirmMsg
        // and confirmMsg_finish both set, this prompt is skipped and the next key is checked.
        if (!e.isCancel() && this.getOption().containsVariable(messageKey) && !this.getOption().containsVariable(messageKey.concat("_finish"))) {
            e.setCancel(!showInteractionMessage(messageKey));
        }
    }

    /**
     * 显示交互提示信息，并处理用户的回应
     *
     * @return 返回true，代表继续执行，返回false，代表终止执行
     */
    private boolean showInteractionMessage(String messageKey) {
        // 获取用户确认选项
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // 如果用户已经选择过了确认选项，则返回是否保存
        if (confirmResult.getResults().containsKey(this.getInteractionSponore())) {
            // All prompts share one sponsor key, so a stored answer is taken as the reply to the
            // first prompt not yet finished, which is the one this pass has reached.
            String result = confirmResult.getResults().get(this.getInteractionSponore());
            // The answer is cleared so that the next prompt does not reuse it, and the _finish
            // marker stops this prompt from showing again on later passes.
            this.getOption().setVariableValue("interactionconfirmresult", "");
            this.getOption().setVariableValue(messageKey + "_finish", "");
            // Only the exact string Yes continues; any other stored value returns false and
            // cancels the save.
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        }
        // 如果不存在用户的选项，则表明需要用户选择，需要弹出交互提示，供用户选择是否继续
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", this.getOption().getVariableValue(messageKey));
        // Throwing, rather than returning, stops the operation here so that the dialog can be
        // shown, and no later step of beforeExecuteOperationTransaction runs in this pass.
        throw new KDInteractionException(this.getInteractionSponore(), interactionContext);
    }

    /**
     * 获取交互上下文的引发者标识
     */
    private String getInteractionSponore() {
        // This string must stay the same across passes, because the answer is looked up under it.
        return "kd.swc.hsas.opplugin.web.basedata.CalRuleSaveOp";
    }

    /**
     * 筛选出数据库中存在的数据, 并用数据库中的国家地区覆盖要保存的值
     *
     * @param dynamicObjects 要保存的数据
     */
    private void filterCountryUpdate(DynamicObject[] dynamicObjects) {
        // Rules with id 0 are never looked up, so they keep the country and area type the caller
        // supplied.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if (0 != id) {
                ids.add(id);
            }
        }

        if (ids.isEmpty()) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] dataStorageColl = helper.query(String.join(",", areatypeFields), new QFilter[]{filter});
        Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);

        for (DynamicObject dataStorage : dataStorageColl) {
            long id = dataStorage.getLong("id");
            dataStorageMap.put(id, dataStorage);
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // Example: with entities of ids 0 and 101, and row 101 stored, only 101 gets the
            // stored country and areatype, replacing any value the caller changed. An id with no
            // stored row keeps its own values.
            if (0 != id && null != dataStorageMap.get(id)) {
                DynamicObject dataStorage = dataStorageMap.get(id);

                for (String field : areatypeFields) {
                    dynamicObject.set(field, dataStorage.get(field));
                }
            }
        }
    }
}
