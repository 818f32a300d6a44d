/*
 * Static facade over one helper for the entity named by HPFS_ROLLBACKVALID: it creates blank
 * records, queries them and saves arrays of them, each call delegating directly to the shared
 * helper.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.common.constants.ChgRollBackValidConstant;

/**
 * @Description 回滚校验仓储
 */
public class ChgRollbackRepository {

    /**
     * Built once at class load and shared by all three static methods.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(ChgRollBackValidConstant.HPFS_ROLLBACKVALID);

    public static DynamicObject generateEmptyDynamicObject() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    public static DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return SERVICE_HELPER.query(selectFields, filters);
    }

    public static Object[] save(DynamicObject[] dynamicObjects) {
        return SERVICE_HELPER.save(dynamicObjects);
    }
}
