/*
 * Submit plugin for formula bases that moves their formula rows to status B. After
 * FormulaBaseSubmitValidator and FormulaCommonValidator run, it collects the bases' primary keys
 * and loads every hsas_formula row that references them. It sets status B on each row, stamps the
 * current user and time, and writes the rows back. Only the formula rows are changed here; this
 * method does not modify the base entities.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.formula.FormulaBaseSubmitValidator;
import kd.swc.hsas.opplugin.validator.formula.FormulaCommonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *功能公式提交插件
 **/
public class FormulaBaseSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Submit-specific validation is registered before the common formula check.
        e.addValidator(new FormulaBaseSubmitValidator());
        e.addValidator(new FormulaCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] formulaBaseList = e.getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<Long>(formulaBaseList.length);
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        for (DynamicObject formulaBase : formulaBaseList) {
            formulaBaseIdList.add((Long) formulaBase.getPkValue());
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter[] filters = new QFilter[] {new QFilter("formulabase", "in", formulaBaseIdList)};
        String fieldStr = "id,status,modifier,modifytime";
        DynamicObject[] result = formulaHelper.query(fieldStr, filters);
        // Unlike the disable and enable plugins, a null or empty result returns early, so update
        // is never called with nothing.
        if (result == null || result.length <= 0) {
            return;
        }
        // 更新功能公式
        for (DynamicObject formula : result) {
            // B is the value this submit step writes, while the save plugin creates rows with A
            // and the audit plugins write C.
            formula.set("status", "B");
            formula.set("modifier", userId);
            formula.set("modifytime", date);
        }
        formulaHelper.update(result);
    }
}
