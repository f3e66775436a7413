/*
 * Audit plugin whose data entities are formula bases. It stamps modifier and modify time on each
 * base, then finds every hsas_formula row whose "formulabase" points at one of them. It sets those
 * rows to status C with the same user and time and saves them. Only after that does it pass them
 * to BaseDataHistoryFacade for history handling. It mirrors FormulaAuditOp from the other side:
 * there the formula drives its base, here the base drives its formulas.
 */
package kd.swc.hsas.opplugin.web.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.formula.FormulaCommonValidator;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 *功能公式审核插件
 **/
public class FormulaBaseAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to trace the id of each formula row audited.
     */
    private static final Log log = LogFactory.getLog(FormulaBaseAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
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
        DynamicObject[] formulaBaseList = e.getDataEntities();
        List<Long> formulaBaseIdList = new ArrayList<Long>(formulaBaseList.length);
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        for (DynamicObject formulaBase : formulaBaseList) {
            formulaBase.set("modifier", userId);
            formulaBase.set("modifytime", date);
            // The primary key is cast to Long, so bases are expected to have numeric keys.
            formulaBaseIdList.add((Long) formulaBase.getPkValue());
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        // One base can own several formula rows, and all of them are picked up and audited
        // together.
        QFilter[] filters = new QFilter[] {new QFilter("formulabase", "in", formulaBaseIdList)};
        String fieldStr = "id,status,modifier,modifytime,vid,bsed,bsled";
        DynamicObject[] result = formulaHelper.query(fieldStr, filters);

        for (DynamicObject formula : result) {
            log.info("formula config id =" + formula.getPkValue());
            formula.set("status", "C");
            formula.set("modifier", userId);
            formula.set("modifytime", date);
        }

        // 更新功能公式配置表
        formulaHelper.update(result);

        // 历史切片相关处理
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade("hsas_formula");
        // The history call comes after update, so it receives rows already carrying status C and
        // the new audit stamps.
        facade.batchAuditBoDataHis(Arrays.asList(result));

    }
}
