/*
 * Holds one shared helper bound to the hpfs_chgguidebase entity; callers reach it through
 * getInstance and use the inherited helper methods for data access.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 事务变动配置仓储
 */
public class ChgGuideBaseRepository extends HRBaseServiceHelper {

    private static final ChgGuideBaseRepository INSTANCE = new ChgGuideBaseRepository();

    private ChgGuideBaseRepository() {
        super("hpfs_chgguidebase");
    }

    public static ChgGuideBaseRepository getInstance() {
        return INSTANCE;
    }
}
