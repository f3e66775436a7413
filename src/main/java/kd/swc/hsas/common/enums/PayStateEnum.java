/*
 * Defines the payment states shared by calculation records and payment details, each with a stored
 * string code, a default label and a resource key used for localization.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付状态：核算记录(hsas_caltable.paystate)与支付明细(hsas_paydetail.paystate)共用
 */
public enum PayStateEnum {

    /** 未生成明细 */
    UNCREATE("0", "未生成明细", "PayStateEnum_0"),
    /** 未付款（已生成明细） */
    UNPAY("1", "未付款", "PayStateEnum_1"),
    /** 已生成代发单 */
    CREATEDBILL("2", "已生成代发单", "PayStateEnum_2"),
    /** 付款中 */
    PAYING("3", "付款中", "PayStateEnum_3"),
    /** 已付款 */
    PAID("4", "已付款", "PayStateEnum_4");

    private final String code;
    private final String desc;
    private final String resKey;

    PayStateEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取名称，未知编码返回空串
     */
    public static String getDesc(String code) {
        // The constant's code calls equals, so a null code matches nothing and gives an empty
        // string. Example: "4" returns the label of PAID, loaded by its resource key with desc as
        // the default text.
        for (PayStateEnum state : values()) {
            if (state.code.equals(code)) {
                return ResManager.loadKDString(state.desc, state.resKey, "swc-hsas-common");
            }
        }
        return "";
    }
}
