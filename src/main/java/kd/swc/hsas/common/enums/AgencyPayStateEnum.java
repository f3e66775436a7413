/*
 * Maps the two agency pay bill generation states of a payment detail to their stored string codes.
 */
package kd.swc.hsas.common.enums;

/**
 * 支付明细的代发单生成状态(hsas_paydetail.agencypaystate)
 */
public enum AgencyPayStateEnum {

    /** 未生成代发单 */
    NOT_GENERATE("0"),
    /** 已生成代发单 */
    GENERATED("1");

    /**
     * The code is the value stored in the agencypaystate field.
     */
    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
