/*
 * Delete operation for cost-allocation configurations: registers CostAllotValidator and, after the
 * transaction, copies a map of bill numbers from the page cache into the operation result.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.Map;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsas.opplugin.validator.salaryfile.CostAllotValidator;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 成本分摊配置：删除操作插件
 */
public class CostAllotDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CostAllotValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String pageId=this.getOption().getVariableValue("pageId");
        SWCPageCache pageCache=new SWCPageCache(pageId);
        // The map is read from the page cache of the calling page, identified by the pageId option
        // variable; an empty map leaves the result's bill numbers unchanged.
        Map<Object, String> billNos=pageCache.get("costallotBillNos",Map.class);
        if(!billNos.isEmpty()){
            this.getOperationResult().setBillNos(billNos);
        }


    }
}
