/*
 * Holds one shared helper bound to the hpfs_chgaction entity; callers reach it through getInstance
 * and use the inherited helper methods.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动操作仓储
 */
public class ChgActionRepository extends HRBaseServiceHelper {

    private static final ChgActionRepository INSTANCE = new ChgActionRepository();

    private ChgActionRepository() {
        super("hpfs_chgaction");
    }

    public static ChgActionRepository getInstance() {
        return INSTANCE;
    }
}
