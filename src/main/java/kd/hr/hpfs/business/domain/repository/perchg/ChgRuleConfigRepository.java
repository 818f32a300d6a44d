/*
 * Holds one shared helper bound to the hpfs_chgconfigentry entity; callers reach it through
 * getInstance and use the inherited helper methods.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动规则配置仓储
 */
public class ChgRuleConfigRepository extends HRBaseServiceHelper {

    private static final ChgRuleConfigRepository INSTANCE = new ChgRuleConfigRepository();

    private ChgRuleConfigRepository() {
        super("hpfs_chgconfigentry");
    }

    public static ChgRuleConfigRepository getInstance() {
        return INSTANCE;
    }
}
