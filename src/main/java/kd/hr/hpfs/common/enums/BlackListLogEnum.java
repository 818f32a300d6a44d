/*
 * Codes for blacklist log operations, matched by value in saveBlacklistOperationLog and stored in
 * the log's operation field.
 */
package kd.hr.hpfs.common.enums;

/**
 * 黑名单操作日志的操作类型
 */
public enum BlackListLogEnum {
    // 添加
    ADD("1"),
    // 移除
    REMOVE("2"),
    // 修改
    UPDATE("3");

    private final String value;

    BlackListLogEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
