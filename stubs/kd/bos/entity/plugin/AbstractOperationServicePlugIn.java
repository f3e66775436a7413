/*
 * Stand-in for the business platform's operation plug-in base: the events of an operation's run, called by
 * OperationServiceHelper.executeOperate in the platform's order; each does nothing unless a plug-in overrides it.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperateOption operateOption;
    protected MainEntityType billEntityType;
    private String operateKey;
    private OperationResult operationResult;
    private final OperateProgress operateProgress = new OperateProgress();

    /** Called by the host before the first event. */
    public void setContext(MainEntityType billEntityType, String operateKey, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateProgress getOperateProgress() {
        return operateProgress;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void initialize(InitOperationArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
