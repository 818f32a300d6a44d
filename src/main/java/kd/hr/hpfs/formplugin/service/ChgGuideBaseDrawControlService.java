package kd.hr.hpfs.formplugin.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 动态绘制控件的公共服务
 */
public class ChgGuideBaseDrawControlService {

    private static final ChgGuideBaseDrawControlService INSTANCE = new ChgGuideBaseDrawControlService();

    public static ChgGuideBaseDrawControlService getInstance() {
        return INSTANCE;
    }

    /**
     * 下拉属性中值在给定列表内的选项
     * @param property 下拉属性
     * @param values 适用的值
     * @return List<ComboItem>
     */
    public List<ComboItem> formatComboItemList(IDataEntityProperty property, List<String> values) {
        return ((ComboProp) property).getComboItems().stream()
                .filter(item -> values.contains(item.getValue()))
                .map(item -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(item.getName());
                    comboItem.setValue(item.getValue());
                    return comboItem;
                }).collect(Collectors.toList());
    }
}
