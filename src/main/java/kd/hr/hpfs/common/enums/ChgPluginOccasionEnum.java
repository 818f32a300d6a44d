/*
 * Code strings for when a change plugin runs, either before or after data is saved.
 */
package kd.hr.hpfs.common.enums;

/**
 * @Description 变动插件执行时机
 */
public enum ChgPluginOccasionEnum {
    // 数据保存前
    BEFORE_DATA_SAVED("0"),
    // 数据保存后
    AFTER_DATA_SAVED("1");

    private final String code;

    ChgPluginOccasionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
