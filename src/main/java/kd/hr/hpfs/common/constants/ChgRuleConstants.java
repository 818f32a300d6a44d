package kd.hr.hpfs.common.constants;

/**
 * 变动规则常量
 */
public interface ChgRuleConstants {

    /**
     * 动态容器名称
     */
    String CHINESE_CONTAINER_FLEX = "动态容器";

    /**
     * 字段行容器名称前缀
     */
    String CHINESE_FIELD_FLEX = "字段容器";

    /**
     * 检出框名称
     */
    String CHINESE_CHECK_BOX = "检出框";
}
