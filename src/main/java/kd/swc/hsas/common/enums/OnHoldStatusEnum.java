/*
 * Lists the hold statuses, each with an integer code and a Chinese label, and looks labels up by
 * code.
 */
package kd.swc.hsas.common.enums;

/**
 * 停缓发状态，编码的文本即库中 onholdstatus / status 的值
 */
public enum OnHoldStatusEnum {
    STATUS_SAVE(0, "暂存"),
    STATUS_RELEASE(1, "已解薪"),
    STATUS_ONHOLD(2, "停缓发"),
    STATUS_TOPAY(3, "待发放"),
    STATUS_STOPPAY(4, "终止发放");

    private final int code;
    private final String desc;

    OnHoldStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按编码取名称，未知编码返回空串
     */
    public static String getDesc(int code) {
        // Linear search over the constants; an unmatched code such as 9 returns an empty string,
        // not null.
        for (OnHoldStatusEnum status : values()) {
            if (status.code == code) {
                return status.desc;
            }
        }
        return "";
    }
}
