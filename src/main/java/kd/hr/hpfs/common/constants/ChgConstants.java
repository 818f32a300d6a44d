package kd.hr.hpfs.common.constants;

/**
 * @Description 事务变动常量
 **/
public interface ChgConstants extends kd.sdk.hr.hpfs.common.constants.ChgConstants {

    /**
     * 系统处理的字段，不在变动字段配置中展示
     */
    String[] FIELDS_PROCESSED_BY_SYSTEM = new String[]{"id", "masterid", "boid", "iscurrentversion", "datastatus",
            "sourcevid", "bsed", "bsled", "bred", "businessstatus", "initstatus", "initbatch", "person", "employee",
            "creator", "createtime", "modifier", "modifytime", "ismodify"};
}
