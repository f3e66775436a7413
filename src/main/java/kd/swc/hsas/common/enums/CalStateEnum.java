package kd.swc.hsas.common.enums;

/**
 * 核算记录（hsas_caltable）的核算状态，编码即库中 calstate 的值
 */
public enum CalStateEnum {
    /** 已计算 */
    CALED(3),
    /** 已审核 */
    AUDIT(4),
    /** 待审批 */
    WAIT_APPROVALED(5),
    /** 审批中 */
    APPROVALING(6),
    /** 审批通过 */
    APPROVALED(7),
    /** 审批不通过 */
    APPROVALED_NOT_PASS(8),
    /** 已审批 */
    APPROVAL(9),
    /** 已结账 */
    SETTLE_ACCOUNTS(10);

    /**
     * Codes start at 3 and do not equal ordinal(), so compare by getCode.
     */
    private final int code;

    CalStateEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
