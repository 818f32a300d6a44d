/*
 * Holds one shared helper bound to the hpfs_filemapmanager entity, reached through getInstance,
 * with a named query method added.
 */
package kd.hr.hpfs.business.domain.repository.perchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 文件映射仓储
 */
public class ChgMappingRepository extends HRBaseServiceHelper {

    private static final ChgMappingRepository INSTANCE = new ChgMappingRepository();

    private ChgMappingRepository() {
        super("hpfs_filemapmanager");
    }

    public static ChgMappingRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Passes the field list and filters straight to the inherited query and returns its array
     * unchanged.
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }
}
