package kd.hr.hpfs.business.domain.repository.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动策略仓储
 */
public class ChgStrategyConfigRepository extends HRBaseServiceHelper {

    private static final ChgStrategyConfigRepository INSTANCE = new ChgStrategyConfigRepository();

    private ChgStrategyConfigRepository() {
        super("hpfs_chgstrategy");
    }

    public static ChgStrategyConfigRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按变动类别查询变动策略
     */
    public DynamicObject[] getByChgCategoryIds(List<Long> chgCategoryIds) {
        return this.loadDynamicObjectArray(new QFilter[]{new QFilter("chgcategory", "in", chgCategoryIds)});
    }
}
