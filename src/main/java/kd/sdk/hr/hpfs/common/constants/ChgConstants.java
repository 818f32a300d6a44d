package kd.sdk.hr.hpfs.common.constants;

/**
 * @Description 人事变动常量
 **/
public interface ChgConstants {
}
