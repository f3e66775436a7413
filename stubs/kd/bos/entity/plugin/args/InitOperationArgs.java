/*
 * Stand-in for the business platform's arguments of an operation's initialisation.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class InitOperationArgs extends OperationArgs {

    public InitOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
