package kd.hr.hpfs.common.constants;

/**
 * 黑名单常量
 */
public interface HPFSBlackListConstants {

    /** 证件类型：身份证 */
    Long CARD_TYPE_1010 = 1010L;
}
