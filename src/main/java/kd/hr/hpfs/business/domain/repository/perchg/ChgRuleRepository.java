/*
 * Holds one shared helper bound to the hpfs_chgrule entity; callers reach it through getInstance
 * and use the inherited helper methods.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动规则仓储
 */
public class ChgRuleRepository extends HRBaseServiceHelper {

    private static final ChgRuleRepository INSTANCE = new ChgRuleRepository();

    private ChgRuleRepository() {
        super("hpfs_chgrule");
    }

    public static ChgRuleRepository getInstance() {
        return INSTANCE;
    }
}
