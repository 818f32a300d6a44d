/*
 * Finds the change actions whose multi-select bill source includes a given bill entity.
 */
package kd.hr.hpfs.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变动操作服务
 */
public class ChgActionService {

    private static final ChgActionService INSTANCE = new ChgActionService();

    public static ChgActionService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取单据来源包含该单据的变动操作
     *
     * @param entityName 单据标识
     * @return 变动操作id
     */
    public List<Long> getActionIdByBill(String entityName) {
        // Queries hpfs_chgaction for the id only, filtering on fbasedataid inside mulbillsource.
        // The ids are collected in result order, so an entity named by no action yields an empty
        // list.
        return Arrays.stream(new HRBaseServiceHelper("hpfs_chgaction").query("id",
                        new QFilter[]{new QFilter("mulbillsource.fbasedataid", "=", entityName)}))
                .map(action -> action.getLong("id")).collect(Collectors.toList());
    }
}
