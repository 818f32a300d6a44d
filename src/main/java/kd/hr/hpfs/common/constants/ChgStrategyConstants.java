package kd.hr.hpfs.common.constants;

/**
 * @Description 变动策略常量
 **/
public interface ChgStrategyConstants {

    /**
     * 页签名称前缀，新增页签时后接序号
     */
    String CHINESE_TACTIC = "变动活动";

    /**
     * 新建策略时的第一个页签名称
     */
    String CHINESE_TACTIC_ONE = CHINESE_TACTIC + "1";
}
