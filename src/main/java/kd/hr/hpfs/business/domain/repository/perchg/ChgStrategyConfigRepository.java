/*
 * Reads change-strategy data through two helpers held by one shared instance: configuration rows
 * of hpfs_affstrategyentry filtered by their strategy, and hpfs_chgstrategy records filtered by
 * category.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动策略配置(hpfs_affstrategyentry)仓储
 **/
public class ChgStrategyConfigRepository {

    private static final ChgStrategyConfigRepository INSTANCE = new ChgStrategyConfigRepository();

    private final HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");

    private final HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hpfs_chgstrategy");

    public static ChgStrategyConfigRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询变动策略下的全部配置
     * @param strategyId 变动策略id
     * @return 配置行(id、变动活动、字段)
     */
    public DynamicObject[] getByStrategyId(Long strategyId) {
        // Loads only id, chgtactic and chgfile, matching the chgstrategy field to the given id.
        return strategyConfigHelper.query("id,chgtactic,chgfile", new QFilter[]{new QFilter("chgstrategy", "=", strategyId)});
    }

    /**
     * 按变动类别查询变动策略
     */
    public DynamicObject[] getByChgCategoryIds(List<Long> chgCategoryIds) {
        // Uses an in filter over the list, so a strategy whose chgcategory equals any of the ids
        // is returned. It loads through loadDynamicObjectArray rather than a field-limited query.
        return strategyHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("chgcategory", "in", chgCategoryIds)});
    }
}
