/*
 * Builds query filters for current version, valid data status and effective business status, each
 * comparing its field with the string "1".
 */
package kd.sdk.hr.hpfs.utils;

import kd.bos.orm.query.QFilter;

/**
 * 通用查询条件
 */
public class RepositoryUtils {

    // 当前版本
    public static QFilter isCurrentVersion() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    // 数据状态有效
    public static QFilter isDataStatus() {
        return new QFilter("datastatus", "=", "1");
    }

    // 业务状态生效
    public static QFilter isBusinessStatusEffect() {
        return new QFilter("businessstatus", "=", "1");
    }
}
