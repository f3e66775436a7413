/*
 * Replacement of the SWC base library's kinds of history base data (time-sliced versions).
 */
package kd.swc.hsbp.common.enums;

public enum SWCHisBaseDataType {
    TSHISBASEDATA("tshisbasedata");

    private final String code;

    SWCHisBaseDataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
