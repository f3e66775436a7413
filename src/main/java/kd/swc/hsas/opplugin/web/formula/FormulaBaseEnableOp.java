/*
 * Enable plugin for formula bases that cascades to their formula rows. It loads every hsas_formula
 * row whose "formulabase" is among the bases' keys, sets enable to "1", stamps the current user
 * and time, and writes the rows back. It runs FormulaCommonValidator first and differs from the
 * disable plugin only in the flag value.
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
import kd.swc.hsas.opplugin.validator.formula.FormulaCommonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *功能公式启用插件
 **/
public class FormulaBaseEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FormulaCommonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] formulaBaseList = e.getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<Long>(formulaBaseList.length);
        for (DynamicObject formulaBase : formulaBaseList) {
            formulaBaseIdList.add((Long) formulaBase.getPkValue());
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        // A base with no formula rows contributes nothing, so the update below then receives fewer
        // rows, or none.
        QFilter[] filters = new QFilter[] {new QFilter("formulabase", "in", formulaBaseIdList)};
        String fieldStr = "id,enable,modifier,modifytime";
        DynamicObject[] result = formulaHelper.query(fieldStr, filters);

        // 更新功能公式
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        for (DynamicObject formula : result) {
            // "1" marks enabled, and the disable plugin writes "0" to the same string field.
            formula.set("enable", "1");
            formula.set("modifier", userId);
            formula.set("modifytime", date);
        }
        formulaHelper.update(result);
    }
}
