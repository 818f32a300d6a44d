package kd.hr.hpfs.common.constants;

/**
 * @Description 事务变动配置常量
 */
public interface ChgGuideConstants {

    /**
     * 第二步变动前、变动后信息组卡片列表
     */
    String[] GUIDE_CARD_SHOW_BILL = new String[]{"billtacticbefore", "billtacticafter"};
}
