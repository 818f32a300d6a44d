/*
 * Holds one shared helper bound to the hpfs_chgcategory entity; callers reach it through
 * getInstance and use the inherited helper methods.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动类别仓储
 */
public class ChgCategoryRepository extends HRBaseServiceHelper {

    private static final ChgCategoryRepository INSTANCE = new ChgCategoryRepository();

    private ChgCategoryRepository() {
        super("hpfs_chgcategory");
    }

    public static ChgCategoryRepository getInstance() {
        return INSTANCE;
    }
}
