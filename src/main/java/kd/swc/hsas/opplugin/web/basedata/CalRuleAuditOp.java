/*
 * Audits calculation rules after three validators, and before the transaction asks up to five
 * confirmations in fixed order: items without payroll items, a general message, and missing gross,
 * net and full-scope salary formulas. Each prompt is driven by an option variable holding its
 * message text. Each round trip throws KDInteractionException for one prompt; on the rerun the
 * answer is read, cleared and marked with a "_finish" variable, and the next pending prompt is
 * shown.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupAndCalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleAuditValidator;
import kd.swc.hsas.opplugin.validator.basedata.CheckFormulaDependOnSItemValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/*
 * @Description 核算规则审核
 */
public class CalRuleAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
        fieldKeys.add("calruleitementry");
        fieldKeys.add("formula");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("prorationrule");
        fieldKeys.add("isconvert");
        fieldKeys.add("customprorationrule");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalRuleAuditValidator());

        // 校验公式对算薪项目的依赖
        e.addValidator(new CheckFormulaDependOnSItemValidator());
        // 校验引入的数据
        e.addValidator(new CalItemGroupAndCalRuleImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 存在不生成算薪项目的核算项时提示确认
        showInteractionMessage(e, "confirmNoPayItem");

        // 需要确认时提示用户
        showInteractionMessage(e, "confirmMsg");

        // 核算规则没有设置应发合计/实发合计/全口径公式时，审核时提示
        showInteractionMessage(e, "confirmTotalSalNoFormulaMsg");
        showInteractionMessage(e, "confirmNetSalNoFormulaMsg");
        showInteractionMessage(e, "confirmAllSalNoFormulaMsg");
    }
    
    private void showInteractionMessage(BeforeOperationArgs e, String messageKey) {
        // Skips when an earlier prompt already cancelled, when the message variable is absent, or
        // when the option carries messageKey plus "_finish"; e.g. with confirmNoPayItem_finish
        // present, the check moves straight on to confirmMsg.
        if (!e.isCancel() && getOption().containsVariable(messageKey) && !getOption().containsVariable(messageKey.concat("_finish"))) {
            e.setCancel(!showInteractionMessage(messageKey));
        }
    }

    private boolean showInteractionMessage(String messageKey) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = confirmResult.getResults().get(getInteractionSponore());
            // 每次交互后清空结果
            getOption().setVariableValue("interactionconfirmresult", "");
            // Only the presence of this variable is checked, so its empty value is enough to mark
            // the prompt done.
            getOption().setVariableValue(messageKey.concat("_finish"), "");
            // Anything but "Yes" cancels, and every later prompt then skips through the isCancel
            // check.
            return "Yes".equals(result);
        }
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        // The dialog text is the value stored under messageKey, not the key itself.
        interactionContext.getCustShowParameter().put("message", getOption().getVariableValue(messageKey));
        throw new KDInteractionException(getInteractionSponore(), interactionContext);
    }

    private String getInteractionSponore() {
        return "kd.swc.hsas.opplugin.web.basedata.CalRuleAuditOp";
    }

}
