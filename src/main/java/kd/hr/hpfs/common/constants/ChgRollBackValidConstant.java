package kd.hr.hpfs.common.constants;

/**
 * @Description 回滚校验常量
 */
public interface ChgRollBackValidConstant {

    /**
     * 回滚校验实体
     */
    String HPFS_ROLLBACKVALID = "hpfs_rollbackvalid";
}
