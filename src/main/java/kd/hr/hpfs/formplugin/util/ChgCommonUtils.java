/*
 * Static helpers for change configuration. One builds the change-type combo items, with values 0,
 * 1 and 2 for add, modify and invalidate. The other restores a cached JSON array of drawn-field
 * descriptions.
 */
package kd.hr.hpfs.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;

/**
 * 变动配置的公共方法
 */
public class ChgCommonUtils {

    /**
     * 变动类型下拉选项：新增、修改、失效
     * @return List<ComboItem>
     */
    public static List<ComboItem> formatChgTypeComboItems() {
        // Returns a new mutable list on each call, so callers may append items such as the
        // fixed-value option.
        List<ComboItem> list = new ArrayList<>();
        list.add(formatComboItem("0", ResManager.loadKDString("新增", "ChgCommonUtils_0", "hr-hpfs-formplugin")));
        list.add(formatComboItem("1", ResManager.loadKDString("修改", "ChgCommonUtils_1", "hr-hpfs-formplugin")));
        list.add(formatComboItem("2", ResManager.loadKDString("失效", "ChgCommonUtils_2", "hr-hpfs-formplugin")));
        return list;
    }

    private static ComboItem formatComboItem(String value, String caption) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        return comboItem;
    }

    /**
     * 动态绘制字段的定义列表从缓存串还原
     * @param fieldList 序列化的字段列表
     * @return List<DrawFormFieldDto>
     */
    public static List<DrawFormFieldDto> formatAllFields(String fieldList) {
        // A null cache gives an empty mutable list; any other string is handed to fastjson
        // unchanged.
        if (fieldList == null) {
            return new ArrayList<>();
        }
        // fastjson fills each object through its setters, so the serialized "lock" key comes back
        // through setLock as the raw editable flag.
        return JSON.parseArray(fieldList, DrawFormFieldDto.class);
    }
}
