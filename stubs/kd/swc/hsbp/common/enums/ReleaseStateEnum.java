/*
 * Replacement of the SWC base library's payslip release states: the code is the text stored in a result row's
 * salarystatus (hsas_caltable).
 */
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    /** 无需发布 */
    NORELEASE("0"),
    /** 未发布 */
    UNRELEASE("1"),
    /** 发布中 */
    RELEASEING("2"),
    /** 已发布 */
    RELEASED("3"),
    /** 已回收 */
    RECOVERED("4"),
    /** 已失效 */
    INVALID("5");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
