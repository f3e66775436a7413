/*
 * Stand-in for the business platform's arguments when an operation returns its result.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs extends OperationArgs {

    private final OperationResult operationResult;

    public ReturnOperationArgs(String operationKey, DynamicObject[] dataEntities, OperationResult operationResult) {
        super(operationKey, dataEntities);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
