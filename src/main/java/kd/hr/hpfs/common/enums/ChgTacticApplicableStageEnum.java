/*
 * Code strings marking whether an information group applies before or after the change.
 */
package kd.hr.hpfs.common.enums;

/**
 * @Description 信息组适用阶段
 */
public enum ChgTacticApplicableStageEnum {
    // 变动前
    APPLICABLE_STAGE_BEFORE("0"),
    // 变动后
    APPLICABLE_STAGE_AFTER("1");

    private final String code;

    ChgTacticApplicableStageEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
