/*
 * Validates calculation item group saves with three validators, and when the caller supplies a
 * confirmMsg option, asks the user to confirm before the transaction runs. The first pass throws
 * KDInteractionException to show the hsbp_confirmdlg form with that message. The repeated
 * operation carries the answer in interactionconfirmresult, keyed by this class name, and the save
 * goes on only for "Yes".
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
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupSaveValidator;
import kd.swc.hsas.opplugin.validator.basedata.CheckFormulaDependOnSItemValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 核算项目组保存操作
 */
public class CalItemGroupSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("formula");

        fieldKeys.add("datasource");
        fieldKeys.add("country");
        fieldKeys.add("areatype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalItemGroupSaveValidator());
        e.addValidator(new CheckFormulaDependOnSItemValidator());
        e.addValidator(new CalItemGroupAndCalRuleImportValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Without confirmMsg the save goes on with no prompt.
        if (getOption().containsVariable("confirmMsg")) {
            e.setCancel(!showInteractionMessage(getOption().getVariableValue("confirmMsg")));
        }
    }

    private boolean showInteractionMessage(String message) {
        // Defaults to "" when no answer has come back yet.
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult =
            InteractionConfirmResult.fromJsonString(confirmResultString);
        // Any recorded answer other than "Yes", e.g. "No", returns false and cancels the save.
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = confirmResult.getResults().get(getInteractionSponore());
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        }
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", message);
        // Thrown rather than returned, so the operation stops here until the user answers.
        throw new KDInteractionException(getInteractionSponore(), interactionContext);
    }

    private String getInteractionSponore() {
        // The same key is used when throwing and when reading the answer back, so the two must
        // match.
        return "kd.swc.hsas.opplugin.web.basedata.CalItemGroupSaveOp";
    }

}
