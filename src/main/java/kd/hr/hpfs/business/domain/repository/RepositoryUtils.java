/*
 * Supplies a shared query filter that keeps only records whose enable field equals the string "1".
 */
package kd.hr.hpfs.business.domain.repository;

import kd.bos.orm.query.QFilter;

/**
 * @Description 仓储公共过滤
 */
public class RepositoryUtils {

    /**
     * 可用状态
     */
    public static QFilter isEnable() {
        return new QFilter("enable", "=", "1");
    }
}
