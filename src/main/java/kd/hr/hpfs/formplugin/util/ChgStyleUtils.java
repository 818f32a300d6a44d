/*
 * Builds the flex panels of the strategy page: a vertical, stretched panel for each change tactic,
 * and a horizontal, centered row panel for each field inside it. Keys come from the tactic number
 * and the field name.
 */
package kd.hr.hpfs.formplugin.util;

import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;

/**
 * 变动配置页面的样式
 */
public class ChgStyleUtils {

    /**
     * 变动活动的面板：纵向排列各字段行
     * @param tacticNumber 变动活动编码
     * @param tacticName 变动活动名称
     * @return FlexPanelAp
     */
    public static FlexPanelAp formatStrategyTacticAp(String tacticNumber, String tacticName) {
        // Example: tactic number "T01" gives the key "tactic-T01".
        return new HRFlexPanelAp.Builder("tactic-" + tacticNumber).setName(tacticName)
                .setAlignItems("stretch").setJustifyContent("flex-start").setDirection("column").setWrap(false).build();
    }

    /**
     * 变动活动下单个字段的行面板：横向排列
     * @param tacticNumber 变动活动编码
     * @param fieldName 字段
     * @return FlexPanelAp
     */
    public static FlexPanelAp formatStrategyTacticFiledFlex(String tacticNumber, String fieldName) {
        // Example: "T01" and "name" give "fieldflex-T01-name", so the same field under two tactics
        // gets two distinct keys.
        return new HRFlexPanelAp.Builder("fieldflex-" + tacticNumber + "-" + fieldName).setName(fieldName)
                .setAlignItems("center").setJustifyContent("flex-start").setDirection("row").setWrap(false).build();
    }
}
