/*
 * Builds control metadata for strategy configuration forms that are drawn at runtime. Each public
 * format method describes its fields as DrawFormFieldDto objects whose keys are prefixed and end
 * with the strategy field name (such as "sourcecombo-", "val-" and "fixedval-"). It turns each one
 * into a FieldAp through createFieldAp, which also appends the DTO to the caller's allFields list.
 * configMap carries the strategy settings "editable", "required", "val" and "valrange_tag", plus
 * the nested "chgtactic" → "chgobject" → "id" that names the change-object entity. The property on
 * that entity decides the type of the value controls. baseFields collects a mapping from each base
 * data control key to its value range.
 */
package kd.hr.hpfs.formplugin.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;
import kd.hr.hpfs.formplugin.util.ChgCommonUtils;

/**
 * 动态绘制控件的公共服务
 */
public class ChgGuideBaseDrawControlService {

    /**
     * There are no instance fields, so the one shared instance carries no per-form state.
     */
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
        // The property must be a ComboProp or the cast throws. Items whose value is not in values
        // are dropped, and the property's order is kept. For example, items 1, 2 and 3 with values
        // [1, 3] give two items.
        return ((ComboProp) property).getComboItems().stream()
                .filter(item -> values.contains(item.getValue()))
                .map(item -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(item.getName());
                    comboItem.setValue(item.getValue());
                    return comboItem;
                }).collect(Collectors.toList());
    }

    /**
     * 字段名称（只读文本）
     * @param flexPanelAp 字段行
     * @param name 字段
     * @param displayName 显示名称
     * @param allFields 字段集合
     */
    public void formatFieldText(FlexPanelAp flexPanelAp, String name, String displayName, List<DrawFormFieldDto> allFields) {
        // The key uses "text_" with an underscore, unlike the hyphenated keys elsewhere. No lock
        // is set, so getLock yields "".
        DrawFormFieldDto textField = new DrawFormFieldDto().setField("text_" + name).setName(displayName)
                .setClassSimpleName(TextProp.class.getSimpleName()).setMustInput(Boolean.FALSE);
        flexPanelAp.getItems().add(createFieldAp(textField, allFields));
    }

    /**
     * 值来源下拉：单据载体为指定来源、固定值；事项载体为外部传入、固定值、指定来源
     */
    public ControlAp<?> formatFieldCombo(String name, Map<String, Object> configMap, List<DrawFormFieldDto> allFields,
                                         String limitType, String displayName, boolean isMust, String carrier) {
        // The codes depend on the carrier. For an action carrier, 3 = external input, 4 = fixed
        // value and 5 = appointed source. For any other carrier, 3 = appointed source and 4 =
        // fixed value. Anything reading "sourcecombo-" values must therefore know the carrier
        // before it interprets 3.
        List<ComboItem> items = new ArrayList<>(3);
        if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())) {
            items.add(formatComboItem("3", ResManager.loadKDString("外部传入", "ChgGuideBaseDrawControlService_0", "hr-hpfs-formplugin")));
            items.add(formatComboItem("4", ResManager.loadKDString("固定值", "ChgGuideBaseDrawControlService_1", "hr-hpfs-formplugin")));
            items.add(formatComboItem("5", ResManager.loadKDString("指定来源", "ChgGuideBaseDrawControlService_2", "hr-hpfs-formplugin")));
        } else {
            items.add(formatComboItem("3", ResManager.loadKDString("指定来源", "ChgGuideBaseDrawControlService_2", "hr-hpfs-formplugin")));
            items.add(formatComboItem("4", ResManager.loadKDString("固定值", "ChgGuideBaseDrawControlService_1", "hr-hpfs-formplugin")));
        }
        // The lock comes from "editable": false locks the field in all states, while true or
        // absent leaves it editable. The update event fires so that changing the source choice
        // reaches the server.
        DrawFormFieldDto comboField = new DrawFormFieldDto().setField("sourcecombo-" + name).setName(displayName)
                .setClassSimpleName(ComboProp.class.getSimpleName()).setComboItemList(items).setMustInput(isMust)
                .setLock(editable(configMap)).setFireUptEvt(true);
        return createFieldAp(comboField, allFields);
    }

    /**
     * 指定来源：来源实体和来源字段
     */
    public List<ControlAp<?>> formatCustomSource(String name, boolean isMust, List<DrawFormFieldDto> allFields, String displayName) {
        // The appointed source is drawn as three controls in order: a label, a base data field
        // over "bos_objecttype" for choosing the entity, and a field combo that starts with no
        // items. The label and the entity field share the same caption.
        List<ControlAp<?>> controlApList = new ArrayList<>(3);
        LabelAp labelAp = new HRLabelAp.Builder("label-" + name)
                .setName(ChgLocalValueService.getInstance().getAppointedEntity()).build();
        controlApList.add(labelAp);
        DrawFormFieldDto baseEntityField = new DrawFormFieldDto().setField("baseentityap-" + name)
                .setName(ChgLocalValueService.getInstance().getAppointedEntity())
                .setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("bos_objecttype")
                .setMustInput(isMust).setFireUptEvt(true);
        controlApList.add(createFieldAp(baseEntityField, allFields));
        DrawFormFieldDto comboField = new DrawFormFieldDto().setField("combo-" + name)
                .setName(ChgLocalValueService.getInstance().getAppointedField())
                .setClassSimpleName(ComboProp.class.getSimpleName()).setComboItemList(new ArrayList<>()).setMustInput(isMust);
        controlApList.add(createFieldAp(comboField, allFields));
        return controlApList;
    }

    /**
     * 值域和固定值：值域为策略的取值范围，固定值按变动对象字段的类型绘制
     */
    public List<ControlAp<?>> formatFixedValV1(String name, Map<String, Object> configMap, List<DrawFormFieldDto> allFields,
                                               List<ControlAp<?>> controlApList, Map<String, String> baseFields,
                                               String displayName) {
        // The property may be null when name is not a field of the change object; then neither
        // instanceof check matches and both value controls are drawn as text.
        IDataEntityProperty property = getChgObjectProperty(name, configMap);
        String valRange = (String) configMap.get("valrange_tag");
        String val = (String) configMap.get("val");
        Boolean lock = editable(configMap);
        controlApList.add(new HRLabelAp.Builder("labelrange-" + name).setName(
                ResManager.loadKDString("值域", "ChgGuideBaseDrawControlService_3", "hr-hpfs-formplugin")).build());
        // 值域：策略给了枚举值时为文本，基础资料字段为多选基础资料
        DrawFormFieldDto valField = new DrawFormFieldDto().setField("val-" + name).setName(displayName).setLock(lock);
        // The range becomes a multi-select base data field only when the strategy gave no
        // enumerated "val" and the property is base data. For example, with val empty, a
        // BasedataProp over entity X and a valrange "R", the result is a MulBasedataProp over X,
        // and baseFields gets "val-name" → "R". Otherwise the range is plain text.
        if (HRStringUtils.isEmpty(val) && property instanceof BasedataProp) {
            valField.setClassSimpleName(MulBasedataProp.class.getSimpleName())
                    .setBaseEntityId(((BasedataProp) property).getBaseEntityId());
            if (HRStringUtils.isNotEmpty(valRange)) {
                baseFields.put("val-" + name, valRange);
            }
        } else {
            valField.setClassSimpleName(TextProp.class.getSimpleName());
        }
        controlApList.add(createFieldAp(valField, allFields));
        // The fixed value control takes its type from formatValueField and the same lock as the
        // range.
        controlApList.add(createFieldAp(formatValueField("fixedval-" + name, displayName, property, lock), allFields));
        // The fixed value's range is recorded whenever the property is base data and a range
        // exists, even when "val" is set and the range field itself is text.
        if (property instanceof BasedataProp && HRStringUtils.isNotEmpty(valRange)) {
            baseFields.put("fixedval-" + name, valRange);
        }
        return controlApList;
    }

    /**
     * 限定值：指定来源、值域和固定值
     */
    public List<ControlAp<?>> formatFixedVal(String name, Map<String, Object> configMap, List<DrawFormFieldDto> allFields,
                                             List<ControlAp<?>> controlApList, Map<String, String> baseFields,
                                             String displayName, String carrier) {
        // Only a Boolean TRUE under "required" makes the fields required; null or any other value
        // leaves them optional.
        boolean isMust = Boolean.TRUE.equals(configMap.get("required"));
        // The source controls are appended before the range label, the range and the fixed value,
        // and this append order is the draw order.
        controlApList.addAll(formatCustomSource(name, isMust, allFields, displayName));
        return formatFixedValV1(name, configMap, allFields, controlApList, baseFields, displayName);
    }

    /**
     * 变动类型：变动类型下拉，固定值时录入固定值
     */
    public List<ControlAp<?>> formatChgType(String name, boolean isMust, boolean editable, List<DrawFormFieldDto> allFields,
                                            Map<String, Object> configMap, List<ControlAp<?>> controlApList,
                                            Map<String, String> baseFields, String displayName) {
        // The helper returns a new list on every call, so adding "4" here does not change other
        // callers. The result is 0 add, 1 modify, 2 invalidate, 4 fixed value.
        List<ComboItem> items = ChgCommonUtils.formatChgTypeComboItems();
        items.add(formatComboItem("4", ResManager.loadKDString("固定值", "ChgGuideBaseDrawControlService_1", "hr-hpfs-formplugin")));
        // This key has no hyphen: "chgcombo" is joined directly to name.
        DrawFormFieldDto comboField = new DrawFormFieldDto().setField("chgcombo" + name).setName(displayName)
                .setClassSimpleName(ComboProp.class.getSimpleName()).setComboItemList(items).setMustInput(isMust)
                .setLock(editable).setFireUptEvt(true);
        controlApList.add(createFieldAp(comboField, allFields));
        IDataEntityProperty property = getChgObjectProperty(name, configMap);
        // Here the lock comes from the editable argument rather than configMap: false locks both
        // the combo and the fixed value.
        controlApList.add(createFieldAp(formatValueField("fixedval-" + name, displayName, property, editable), allFields));
        return controlApList;
    }

    /**
     * 变动对象字段引用的基础资料
     */
    public String getChgObjectBaseEntityId(String field, String chgObject) {
        // The field must exist on chgObject as a base data property; otherwise the cast or the get
        // fails.
        return ((BasedataProp) new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject)).getDataEntityType()
                .getProperties().get(field)).getBaseEntityId();
    }

    private DrawFormFieldDto formatValueField(String key, String displayName, IDataEntityProperty property, Boolean lock) {
        DrawFormFieldDto valueField = new DrawFormFieldDto().setField(key).setName(displayName).setLock(lock);
        // Base data is checked first. Multi-select combos are excluded from the combo branch and
        // fall through to text. For a single combo every value is kept, so each option is copied
        // into a new item.
        if (property instanceof BasedataProp) {
            return valueField.setClassSimpleName(BasedataProp.class.getSimpleName())
                    .setBaseEntityId(((BasedataProp) property).getBaseEntityId());
        }
        if (property instanceof ComboProp && !(property instanceof MulComboProp)) {
            List<String> values = ((ComboProp) property).getComboItems().stream().map(item -> item.getValue())
                    .collect(Collectors.toList());
            return valueField.setClassSimpleName(ComboProp.class.getSimpleName())
                    .setComboItemList(formatComboItemList(property, values));
        }
        return valueField.setClassSimpleName(TextProp.class.getSimpleName());
    }

    private IDataEntityProperty getChgObjectProperty(String name, Map<String, Object> configMap) {
        // Each nested level of "chgtactic" → "chgobject" → "id" must be present, or the lookup
        // throws.
        String chgObject = (String) ((Map<String, Object>) ((Map<String, Object>) configMap.get("chgtactic"))
                .get("chgobject")).get("id");
        return MetadataServiceHelper.getDataEntityType(chgObject).getProperties().get(name);
    }

    private Boolean editable(Map<String, Object> configMap) {
        // Returns null when "editable" is absent, and that counts as unlocked in getLock.
        return (Boolean) configMap.get("editable");
    }

    private FieldAp createFieldAp(DrawFormFieldDto drawFormField, List<DrawFormFieldDto> allFields) {
        // Besides building the control, this appends the DTO to allFields, so every drawn field is
        // recorded in the order it was built.
        FieldAp fieldAp = new HRFieldAp.Builder(drawFormField.getField()).setName(drawFormField.getName()).build();
        fieldAp.setField(new ApControlService().createField(drawFormField));
        fieldAp.setFireUpdEvt(drawFormField.isFireUptEvt());
        fieldAp.setLock(drawFormField.getLock());
        allFields.add(drawFormField);
        return fieldAp;
    }

    /**
     * Captions are wrapped as LocaleString; values are the codes that the combos store.
     */
    private ComboItem formatComboItem(String value, String caption) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        return comboItem;
    }
}
