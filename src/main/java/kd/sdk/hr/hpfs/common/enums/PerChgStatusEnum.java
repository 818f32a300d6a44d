/*
 * Maps each execution status of a change bill to its string code, from unexecuted to success.
 */
package kd.sdk.hr.hpfs.common.enums;

/**
 * 变动单执行状态
 */
public enum PerChgStatusEnum {
    // 未执行
    UNEXECUTED("0"),
    // 执行中
    PROGRESS("1"),
    // 成功
    SUCCESS("2");

    /**
     * Code returned by getCode: "0" unexecuted, "1" in progress, "2" success.
     */
    private final String code;

    PerChgStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
