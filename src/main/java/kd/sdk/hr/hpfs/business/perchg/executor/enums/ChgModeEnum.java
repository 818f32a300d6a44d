/*
 * Maps each change mode of a change row (add, modify, invalidate) to its stored string code.
 */
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

/**
 * 变动模式
 */
public enum ChgModeEnum {
    // 新增
    ADD_NEW("1"),
    // 修改
    MODIFY("2"),
    // 失效
    INVALID("3");

    /**
     * String code that getChgMode returns for this mode: "1" for add, "2" for modify, "3" for
     * invalidate.
     */
    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
