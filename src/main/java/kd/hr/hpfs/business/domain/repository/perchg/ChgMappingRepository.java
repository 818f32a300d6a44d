package kd.hr.hpfs.business.domain.repository.perchg;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 映射文件仓储
 */
public class ChgMappingRepository extends HRBaseServiceHelper {

    private static final ChgMappingRepository INSTANCE = new ChgMappingRepository();

    private ChgMappingRepository() {
        super("hpfs_filemapmanager");
    }

    public static ChgMappingRepository getInstance() {
        return INSTANCE;
    }
}
