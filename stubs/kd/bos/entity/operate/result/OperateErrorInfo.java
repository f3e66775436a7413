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

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (level == ErrorLevel.Warning ? "warning " : "error ") + pkValue
            + (billNo == null || billNo.isEmpty() ? "" : " (" + billNo + ")") + ": " + message;
    }
}
