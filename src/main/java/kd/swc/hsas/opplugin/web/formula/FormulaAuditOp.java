/*
 * Audit plugin whose data entities each reference a formula base through "formulabase". Inside the
 * transaction it stamps modifier and modify time on those entities, then loads the referenced
 * formula base rows with their version fields. It hands those rows to the history helper and then
 * marks them audited with status C. The fields added in onPreparePropertys are what let the
 * transaction read formulabase.id and set the audit stamps.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.formula.FormulaCommonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 *功能公式审核插件
 **/
public class FormulaAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("formulabase");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FormulaCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 更新功能公式配置表
        super.beginOperationTransaction(e);
        DynamicObject[] formulaList = e.getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<Long>(formulaList.length);
        String userId = RequestContext.get().getUserId();
        // One user and one timestamp are shared by every row touched, so entities and bases carry
        // identical audit stamps.
        Date date = new Date();
        for (DynamicObject formula : formulaList) {
            formula.set("modifier", userId);
            formula.set("modifytime", date);
            // Several entities may share a base, giving repeated ids, but the "in" filter still
            // returns each base row once.
            formulaBaseIdList.add(formula.getLong("formulabase.id"));
        }
        SWCDataServiceHelper formulaBaseHelper = new SWCDataServiceHelper("hsas_formulabase");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", formulaBaseIdList)};
        String fieldStr = "id,status,modifier,modifytime,vid,bsed,bsled";
        DynamicObject[] result = formulaBaseHelper.query(fieldStr, filters);
        // The history helper receives the rows as they were queried, before status, modifier and
        // time are changed below. vid, bsed and bsled are loaded alongside status so the rows
        // carry them into that call.
        SWCHisBaseDataHelper.batchDoCreateAndSaveHis("hsas_formulabase", result, true);

        // 更新功能公式
        for (DynamicObject formulaBase : result) {
            formulaBase.set("status", "C");
            formulaBase.set("modifier", userId);
            formulaBase.set("modifytime", date);
        }
        // Only the queried columns are changed, and update writes the modified base rows back.
        formulaBaseHelper.update(result);
    }
}
