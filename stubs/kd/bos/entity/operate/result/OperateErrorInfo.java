/*
 * Stand-in for the business platform's message of an operation: entity, bill number, level, text.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final Object pkValue;
    private final String billNo;
    private final ErrorLevel level;
    private final String message;
    private int dataEntityIndex = -1;

    public OperateErrorInfo(Object pkValue, String billNo, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.billNo = billNo;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    /** The index of the data entity in the operation, or -1. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (level == ErrorLevel.Warning ? "warning " : "error ") + pkValue
            + (billNo == null || billNo.isEmpty() ? "" : " (" + billNo + ")") + ": " + message;
    }
}
