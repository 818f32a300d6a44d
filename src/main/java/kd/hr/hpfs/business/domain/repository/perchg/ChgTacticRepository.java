/*
 * Static access to hpfs_chgtactic records that forwards field lists and filters to one shared
 * helper.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 变动信息组仓储
 */
public class ChgTacticRepository {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hpfs_chgtactic");

    /**
     * Private, so the class is used only through its static query.
     */
    private ChgTacticRepository() {
    }

    public static DynamicObject[] query(String selectFields, QFilter[] filters) {
        return HELPER.query(selectFields, filters);
    }
}
