/*
 * After a delete, copies the bill-number map that an earlier step stored in the page cache under
 * "salarystruBillNos" into the operation result, using the page id from the "pageId" option
 * variable; SalarystruValidator is registered to check rows first.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.SalarystruValidator;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * @Description 薪酬结构 操作插件
 */
public class SalarystruDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new SalarystruValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String pageId = this.getOption().getVariableValue("pageId");
        SWCPageCache pageCache = new SWCPageCache(pageId);
        Map<Object, String> billNos = pageCache.get("salarystruBillNos", Map.class);

        // An empty map leaves the result's bill numbers untouched, so only a filled map replaces
        // them.
        if (!billNos.isEmpty()) {
            this.getOperationResult().setBillNos(billNos);
        }
    }
}
