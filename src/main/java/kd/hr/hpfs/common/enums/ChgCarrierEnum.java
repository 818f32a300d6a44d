/*
 * Code strings for the two change carriers, bill or action, read through getCode.
 */
package kd.hr.hpfs.common.enums;

/**
 * @Description 变动载体
 */
public enum ChgCarrierEnum {
    // 人事业务单据
    CARRIER_BILL("1"),
    // 人事事项
    CARRIER_ACTION("2");

    private final String code;

    ChgCarrierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
