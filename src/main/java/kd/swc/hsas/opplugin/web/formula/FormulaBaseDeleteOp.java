/*
 * Delete plugin for formula bases that also removes their dependent hsas_formula rows. It collects
 * the bases' keys and loads the formula rows that reference them, together with their dependency
 * columns. It reports those rows to the formula cache with operation type 2 and then deletes them
 * by primary key.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.formula.FormulaCommonValidator;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *功能公式删除插件
 **/
public class FormulaBaseDeleteOp extends AbstractOperationServicePlugIn {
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
        QFilter[] filters = new QFilter[] {new QFilter("formulabase", "in", formulaBaseIdList)};
        String fields = "id,formulabase,dependonfunc,dependonsitem,dependonbitem,dependonsitemforfunc";
        DynamicObject[] formulaArray = formulaHelper.query(fields, filters);
        // When there are no formula rows, there is nothing to report to the cache or delete, so
        // the method stops before either call.
        if (formulaArray == null || formulaArray.length == 0) {
            return;
        }
        // 以操作类型2更新公式缓存
        FormulaCacheUtils.putFormulaDataToCacheMap(formulaArray, 2);

        // The array is sized to the query result, so it stores one key per formula row, in query
        // order.
        Object[] pkArray = new Object[formulaArray.length];
        int index = 0;
        for (DynamicObject formula : formulaArray) {
            pkArray[index] = formula.getPkValue();
            index++;
        }
        // Only the formula rows are deleted here; this method does not delete the bases
        // themselves.
        formulaHelper.delete(pkArray);
    }
}
