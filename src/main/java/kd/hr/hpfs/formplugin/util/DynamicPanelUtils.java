/*
 * Adds an entity property to the form's main entity type for each drawn field that is not yet
 * registered. Each DrawFormFieldDto becomes a FieldProp chosen by its simple class name. Keys that
 * already exist are skipped, so registering the same list again adds nothing.
 */
package kd.hr.hpfs.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;

/**
 * 动态面板工具：把动态绘制的字段注册为实体属性
 */
public class DynamicPanelUtils {

    /**
     * 把动态字段注册到实体上，同一标识只注册一次
     * @param mainEntityType 页面实体
     * @param drawFormFields 动态字段
     */
    public static void registDynamicProps(MainEntityType mainEntityType, List<DrawFormFieldDto> drawFormFields) {
        for (DrawFormFieldDto drawFormField : drawFormFields) {
            String key = drawFormField.getField();
            // A key already present keeps its existing property, so a duplicate key in the list is
            // registered only once.
            if (mainEntityType.getProperties().containsKey(key)) {
                continue;
            }
            FieldProp prop = createProp(drawFormField);
            // An unrecognized class name yields null, and that field gets no property.
            if (prop == null) {
                continue;
            }
            // The parent is linked before the property is added to the entity's property
            // collection.
            prop.setParent(mainEntityType);
            mainEntityType.getProperties().add(prop);
        }
    }

    private static FieldProp createProp(DrawFormFieldDto drawFormField) {
        // A null caption becomes "", so the display names are never built from null.
        String name = drawFormField.getName() == null ? "" : drawFormField.getName();
        String key = drawFormField.getField();
        // A switch on a null string throws, so every DTO must have its class name set.
        switch (drawFormField.getClassSimpleName()) {
            case "BooleanProp":
                return TemplateEditUtils.getBooleanProp(name, key);
            case "ComboProp":
                return TemplateEditUtils.getComboProp(name, key);
            case "TextProp":
                return TemplateEditUtils.getTextProp(name, key);
            case "MuliLangTextProp":
                return TemplateEditUtils.getMuliLangTextProp(name, key);
            case "IntegerProp":
                return TemplateEditUtils.getIntegerProp(name, key);
            case "LongProp":
                return TemplateEditUtils.getLongProp(name, key);
            case "DateProp":
                return TemplateEditUtils.getDateProp(name, key);
            // The base data types take their base entity id from the DTO. The multi-select combo
            // gets only a key and a caption, with no items here.
            case "BasedataProp":
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(key);
                basedataProp.setDisplayName(new LocaleString(name));
                basedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
                return basedataProp;
            case "MulBasedataProp":
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                mulBasedataProp.setName(key);
                mulBasedataProp.setDisplayName(new LocaleString(name));
                mulBasedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
                return mulBasedataProp;
            case "MulComboProp":
                MulComboProp mulComboProp = new MulComboProp();
                mulComboProp.setName(key);
                mulComboProp.setDisplayName(new LocaleString(name));
                return mulComboProp;
            default:
                return null;
        }
    }
}
