/*
 * Helpers for drawing pages at runtime. They wrap a drawn panel into the payload that loads a
 * container, pick the current-language entry from a multilingual name map, and read the display
 * caption of a change-object field.
 */
package kd.hr.hpfs.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 动态绘制页面的公共方法
 */
public class PageDrawerUtils {

    /**
     * 组装加载到容器中的控件元数据
     * @param containerId 容器标识
     * @param flexPanelAp 绘制的面板
     * @return 容器加载内容
     */
    public static Map<String, Object> formatLoadMap(String containerId, FlexPanelAp flexPanelAp) {
        List<Map<String, Object>> items = new ArrayList<>(1);
        // The payload holds exactly one item: {"id": containerId, "items": [the panel's control
        // map]}.
        items.add(flexPanelAp.createControl());
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", containerId);
        map.put("items", items);
        return map;
    }

    /**
     * 多语言名称取当前语言的值
     * @param name 多语言名称，key 为语言标识，如 zh_CN
     * @return 当前语言的名称
     */
    public static String getNameLocalValue(Map<String, String> name) {
        if (name == null) {
            return "";
        }
        // The language tag's hyphen is replaced, so "zh-CN" looks up "zh_CN". A language missing
        // from the map returns null, while a null map returns "".
        return name.get(RequestContext.get().getLang().getLangTag().replace("-", "_"));
    }

    /**
     * 根据字段获取变动对象的字段名
     * @param field 字段
     * @param chgObject 变动对象
     * @return 显示名称
     */
    public static String getChgObjectFieldName(String field, String chgObject) {
        IDataEntityProperty dataEntityProperty = new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject))
                .getDataEntityType().getProperties().get(field);
        // A field that is not on the change object gives "".
        if (dataEntityProperty == null) {
            return "";
        }
        return dataEntityProperty.getDisplayName().getLocaleValue();
    }
}
