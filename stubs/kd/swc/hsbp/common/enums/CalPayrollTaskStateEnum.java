/*
 * Replacement of the SWC base library's payroll task states: the code is the text stored in the task's taskstatus
 * (hsas_calpayrolltask).
 */
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    /** 已关闭 */
    CLOSED("6");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
