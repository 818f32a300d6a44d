package kd.hr.hpfs.common.constants;

/**
 * 变动策略常量
 */
public interface ChgStrategyConstants {
}
