/*
 * Builds a change-rule configuration form at runtime from the strategy entry rows in
 * "hpfs_affstrategyentry" that match the strategy and tactic ids passed in the "params" custom
 * parameter. loadMetas draws one row per entry: a label, limit-type controls, and a custom-entry
 * group of a checkbox, an entity picker and a field combo. It also stores three JSON lists in the
 * show parameter: control definitions ("allFields"), per-field limit records ("originFields") and
 * value-range filters keyed by control ("baseFields"). Later events read these back to register
 * properties, configure controls, filter pickers and assemble the returned data. On "do_save", the
 * current values are returned to the parent as a map of tactic, fields and optional mapping.
 */
package kd.hr.hpfs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.common.constants.ChgRuleConstants;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;
import kd.hr.hpfs.formplugin.service.ApControlService;
import kd.hr.hpfs.formplugin.service.ChgGuideBaseDrawControlService;
import kd.hr.hpfs.formplugin.service.ChgLocalValueService;
import kd.hr.hpfs.formplugin.util.ChgCommonUtils;
import kd.hr.hpfs.formplugin.util.DynamicPanelUtils;
import kd.hr.hpfs.formplugin.util.TemplateEditUtils;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * 事务变动主维度基于策略中的变动规则制定配置页面插件
 * 显示根据变动策略中的受影响字段以及子分录限制条件动态生成的表单控件
 * 点击保存后需要返回表单的数据
 */
public class ChgRuleConfigEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ChgRuleConstants,
        ChgConstants, ChgStrategyConstants {

    /**
     * 绘制动态控件
     * @param e LoadCustomControlMetasArgs
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Extends the design-time metadata. loadMetas both builds the panel and writes the custom
        // parameters that later events depend on, so it must run here before getEntityType and
        // onGetControl read them.
        super.loadCustomControlMetas(e);
        // 根据不同的子分录config动态加载不同的标签，最后显示在一个容器里
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp flexPanelAp = loadMetas(formShowParameter);

        // A null panel means the strategy has no entries, so the page keeps its placeholder
        // container empty.
        if (flexPanelAp == null) {
            return;
        }
        // 在页面原有的一个空容器里面添加创建出来的动态容器
        Map<String, Object> flexMap = new HashMap<>(2);
        // The entry reuses the placeholder's key "containerflex" and carries only the generated
        // children, so the rows are placed into that existing container. afterCreateNewData uses
        // the same key at runtime.
        flexMap.put("id", "containerflex");
        flexMap.put("items", flexPanelAp.createControl().get("items") );
        e.getItems().add(flexMap);
    }

    /**
     * 绘制控件主方法
     * @param formShowParameter FormShowParameter
     * @return FlexPanelAp
     */
    private FlexPanelAp loadMetas(FormShowParameter formShowParameter) {
        // 取出从主维度带过来的参数
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("params");

        // 获取策略和事务的id
        Long strategyId = Long.valueOf((String) map.get("chgstrategy"));
        // Both ids are expected as strings in the params map. A missing key gives a null string,
        // and Long.valueOf then throws NumberFormatException.
        Long tacticId = Long.valueOf((String) map.get("chgtactic"));

        // 查询策略中的子分录配置
        HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        // Each returned row describes one affected field (chgfile) with its limit type, value
        // range, fixed values, change type, required flag and editable flag.
        DynamicObject[] strategyConfig = strategyConfigHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("chgstrategy", "=", strategyId),
                new QFilter("chgtactic", "=", tacticId)
        });

        // With no strategy entries nothing is drawn, and the "allFields" and "originFields"
        // parameters that getAllFields and beforeDoOperation read later are written empty.
        if (strategyConfig.length == 0) {
            formShowParameter.getCustomParams().put("allFields", "[]");
            formShowParameter.getCustomParams().put("originFields", "[]");
            // Null tells both callers to add no controls.
            return null;
        }

        // 查询自定义事务实体和适用过程
        String chgObject = strategyConfig[0].getDynamicObject("chgtactic").getString("chgobject_id");
        // Every row was filtered on the same tactic id, so the first row's tactic stands for all
        // of them.
        String applicableStage = strategyConfig[0].getDynamicObject("chgtactic").getString("applicablestage");

        // 自定义事务实体和适用过程存入参数中
        formShowParameter.getCustomParams().put("chgObject", chgObject);
        formShowParameter.getCustomParams().put("applicableStage", applicableStage);

        // 所有考虑到的字段、原始的字段及其限制条件、基础数据动态控件的字段和值域
        List<DrawFormFieldDto> allFields = new ArrayList<>();
        List<Map<String, Object>> originFields = new ArrayList<>();
        Map<String, String> baseFields = new HashMap<>();

        // The three collections are filled by formatFlex as it draws. They are outputs and start
        // empty here.
        FlexPanelAp flexPanelAp = formatFlex(strategyConfig, allFields, chgObject, originFields, baseFields);

        // 将动态字段、原始字段及其限制条件、基础数据动态控件的字段和值域存入参数（需要序列化，传递设计时参数）
        formShowParameter.getCustomParams().put("allFields", SerializationUtils.toJsonString(allFields));
        // Stored as JSON strings. getAllFields parses "allFields", beforeDoOperation parses
        // "originFields" and beforeF7Select parses "baseFields".
        formShowParameter.getCustomParams().put("originFields", SerializationUtils.toJsonString(originFields));
        formShowParameter.getCustomParams().put("baseFields", SerializationUtils.toJsonString(baseFields));
        return flexPanelAp;
    }

    /**
     * 将整个表单放入一个容器，每一行放入一个容器
     * @param strategyConfig DynamicObject[]
     * @param allFields List<DrawFormFieldDto>
     * @param chgObject chgObject
     * @param originFields List<Map<String, Object>>
     * @param baseFields Map<String, String>
     * @return FlexPanelAp
     */
    private FlexPanelAp formatFlex(DynamicObject[] strategyConfig, List<DrawFormFieldDto> allFields, String chgObject,
                                   List<Map<String, Object>> originFields, Map<String, String> baseFields) {
        // The root panel's key matches the page's placeholder container, so its items can be
        // merged into it.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("containerflex").setName(CHINESE_CONTAINER_FLEX).build();

        // Rows are drawn in query order, and originFields is filled in the same order, one record
        // per non-empty field.
        for (DynamicObject dynamicObject : strategyConfig) {
            flexPanelAp.getItems().add(formatFieldFlex(dynamicObject, allFields, chgObject, originFields, baseFields));
        }
        return flexPanelAp;
    }

    /**
     * 每一个字段对应的单行
     * @param field DynamicObject
     * @param allFields List<DrawFormFieldDto>
     * @param chgObject chgObject
     * @param originFields List<Map<String, Object>>
     * @param baseFields Map<String, String>
     * @return FlexPanelAp
     */
    private FlexPanelAp formatFieldFlex(DynamicObject field, List<DrawFormFieldDto> allFields, String chgObject,
                                                       List<Map<String, Object>> originFields, Map<String, String> baseFields) {
        String fieldNumber = field.getString("chgfile");
        // Every control key below embeds the field number, so two entries with the same chgfile
        // would produce controls with identical keys.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("fieldflex" + fieldNumber).setName(CHINESE_FIELD_FLEX + fieldNumber).build();

        // 字段为空时只返回空的行容器
        String chgField = field.getString("chgfile");
        if (HRStringUtils.isEmpty(chgField)) {
            // An empty field produces a bare row and no originFields record, so beforeDoOperation
            // returns nothing for it.
            return flexPanelAp;
        }

        // 创建标签
        LabelAp labelAp = new HRLabelAp.Builder("label-" + fieldNumber).setName(getChgObjectFieldName(field.getString("chgfile"), chgObject)).build();
        FlexPanelAp labelFlexAp = new HRFlexPanelAp.Builder("fieldflex" + fieldNumber + "label").setName(CHINESE_FIELD_FLEX + fieldNumber + "label").build();
        labelFlexAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(labelFlexAp);

        // 限制条件
        String limitType = field.getString("limittype");

        // 放入最终返回的数据
        Map<String, Object> originField = new HashMap<>();
        originField.put("field", field.getString("chgfile"));
        originField.put("limitType", limitType);
        // This record is what formatDataReturned later turns into the returned data for the field.
        // The branches below add "class" or "chgType" to it.
        originField.put("editable", field.getBoolean("editable"));

        // 页面上动态绘制的空的字段是否为必录
        Boolean isMust = field.getBoolean("required");
        // "" draws only the custom-entry group, "0" draws a value-range or fixed-value control
        // plus that group, and "1" draws a change-type combo plus that group. Any other value
        // draws only the label, but a record is still added to originFields.
        switch (limitType) {
            case "" :
                // 无限制条件时只展示自定义录入控件
                flexPanelAp.getItems().add(formatCustomControl(fieldNumber, allFields, isMust));
                break;
            case "0" :
                flexPanelAp.getItems().addAll(formatValueRange(field, allFields, chgObject, originField, baseFields));
                break;
            case "1" :
                originField.put("chgType", field.getString("chgtype"));
                flexPanelAp.getItems().addAll(formatChgType(field, allFields));
                break;
            default:
                break;
        }
        originFields.add(originField);
        return flexPanelAp;
    }

    /**
     * 自定义录入界面
     * @param fieldNumber fieldNumber
     * @param allFields List<DrawFormFieldDto>
     * @param isMust isMust
     * @return ControlAp
     */
    private ControlAp<?> formatCustomControl(String fieldNumber, List<DrawFormFieldDto> allFields, Boolean isMust) {
        // Keys follow the pattern prefix-dash-field number, for example "checkboxap-F1".
        // propertyChanged and setEnableByCheckBox rebuild keys from that pattern by replacing and
        // splitting, so the format must stay as it is.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("fieldflex" + fieldNumber + "appointed")
                .setName(CHINESE_FIELD_FLEX + fieldNumber + "appointed").setWidth("100%").build();

        // 检出框
        FieldAp checkBoxAp = new HRFieldAp.Builder("checkboxap-" + fieldNumber).setName(CHINESE_CHECK_BOX).build();
        // 检出框字段定义
        DrawFormFieldDto checkboxField = new DrawFormFieldDto().setField("checkboxap-" + fieldNumber).setName(CHINESE_CHECK_BOX)
                .setClassSimpleName(BooleanProp.class.getSimpleName()).setDisplayStyle(2).setFireUptEvt(true);
        // createField turns the DTO into the field definition. The same DTO goes into allFields so
        // getEntityType can register a matching property on the runtime entity type.
        checkBoxAp.setField(new ApControlService().createField(checkboxField));
        // Update events make propertyChanged run when the box is toggled, which enables or
        // disables the entity and field controls.
        checkBoxAp.setFireUpdEvt(true);
        checkBoxAp.setWidth(new LocaleString("120px"));
        checkBoxAp.setHeight(new LocaleString("100%"));
        // 将所有字段放到数组中，取数的时候根据这些字段取
        allFields.add(checkboxField);
        flexPanelAp.getItems().add(checkBoxAp);

        // 基础实体动态控件
        FieldAp entityBaseAp = new HRFieldAp.Builder("baseentityap-" + fieldNumber)
                .setName(ChgLocalValueService.getInstance().getAppointedEntity()).build();
        DrawFormFieldDto baseEntityField = new DrawFormFieldDto().setField("baseentityap-" + fieldNumber).setName(ChgLocalValueService.getInstance().getAppointedEntity())
                .setClassSimpleName(BasedataProp.class.getSimpleName()).setBaseEntityId("bos_objecttype").setMustInput(isMust);
        entityBaseAp.setField(new ApControlService().createField(baseEntityField));
        // Update events let propertyChanged refill the field combo as soon as an entity is picked.
        entityBaseAp.setFireUpdEvt(true);
        entityBaseAp.setWidth(new LocaleString("120px"));
        allFields.add(baseEntityField);
        flexPanelAp.getItems().add(entityBaseAp);

        // 指定字段
        FieldAp comboAp = new HRFieldAp.Builder("combo-" + fieldNumber)
                .setName(ChgLocalValueService.CHG_LOCAL_VALUE_SERVICE.getAppointedField()).build();
        DrawFormFieldDto comboField = new DrawFormFieldDto().setField("combo-" + fieldNumber).setName(ChgLocalValueService.CHG_LOCAL_VALUE_SERVICE.getAppointedField())
                .setClassSimpleName(ComboProp.class.getSimpleName()).setComboItemList(new ArrayList<>()).setMustInput(isMust);
        comboAp.setField(new ApControlService().createField(comboField));
        comboAp.setWidth(new LocaleString("120px"));
        allFields.add(comboField);
        flexPanelAp.getItems().add(comboAp);

        // The required flag applies to the entity picker and field combo but not to the checkbox.
        return flexPanelAp;
    }

    /**
     * 字段值域
     * @param field DynamicObject
     * @param allFields List<DrawFormFieldDto>
     * @param chgObject chgObject
     * @param originField Map<String, Object>
     * @param baseFields Map<String, String>
     * @return List ControlAp<?>
     */
    private List<ControlAp<?>> formatValueRange(DynamicObject field, List<DrawFormFieldDto> allFields, String chgObject,
                                    Map<String, Object> originField, Map<String, String> baseFields) {
        String fieldNumber = field.getString("chgfile");
        List<ControlAp<?>> controlApList = new ArrayList<>();

        // The value range is a serialized QFilter string. It is deserialized later in
        // beforeF7Select through baseFields.
        String valueRange = field.getString("valrange_tag");
        boolean isMust = field.getBoolean("required");
        boolean editable = field.getBoolean("editable");
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("fieldflex" + fieldNumber + "fixes")
                .setName(CHINESE_FIELD_FLEX + fieldNumber + "fixed").build();

        // 值域分为两个控件，一个是字段值域对应的实体对应的字段dto数据，一个是val直接填写用逗号隔开的字符串对应的kd.bos.metadata.entity.commonfield.ComboItem
        // 值域（同时配置了具体值时只绘制具体值）
        if (HRStringUtils.isNotEmpty(valueRange) && HRStringUtils.isEmpty(field.getString("val"))) {
            FieldAp entityBaseAp = new HRFieldAp.Builder("val-" + fieldNumber).setName("").build();
            DrawFormFieldDto baseDataField = new DrawFormFieldDto().setField("val-" + fieldNumber).setName("")
                    .setClassSimpleName(MulBasedataProp.class.getSimpleName()).setBaseEntityId(getChgObjectBaseEntityId(fieldNumber, chgObject))
                    .setMustInput(isMust).setLock(editable);
            entityBaseAp.setField(new ApControlService().createField(baseDataField));
            entityBaseAp.setLock(baseDataField.getLock());
            allFields.add(baseDataField);
            flexPanelAp.getItems().add(entityBaseAp);
            // Only one branch can add this panel, since the first needs val empty and the second
            // needs it set. When neither runs, no panel is added and "class" stays unset.
            controlApList.add(flexPanelAp);
            // 放入原始字段
            originField.put("class", BasedataProp.class.getSimpleName());
            // Maps the control key to its range so that beforeF7Select limits the picker's choices
            // to that range.
            baseFields.put("val-" + fieldNumber, valueRange);
        }

        // val字段
        String val = field.getString("val");
        if (HRStringUtils.isNotEmpty(val)) {
            // The comma list from val becomes the allowed combo values, taken from the property's
            // own items or from a yes/no list.
            List<ComboItem> comboItemList = getChgObjectComboList(fieldNumber, chgObject, val);
            FieldAp comboAp = new HRFieldAp.Builder("val-" + fieldNumber).setName("").build();
            DrawFormFieldDto comboField = new DrawFormFieldDto().setField("val-" + fieldNumber).setName("")
                    .setClassSimpleName(MulComboProp.class.getSimpleName()).setComboItemList(comboItemList).setMustInput(isMust).setLock(editable);
            comboAp.setField(new ApControlService().createField(comboField));
            comboAp.setLock(comboField.getLock());
            allFields.add(comboField);
            flexPanelAp.getItems().add(comboAp);
            controlApList.add(flexPanelAp);
            // formatDataReturned compares "class" with the ComboProp name to decide whether to
            // read a raw value or base-data ids.
            originField.put("class", ComboProp.class.getSimpleName());
        }

        // 自定义录入的控件
        controlApList.add(formatCustomControl(fieldNumber, allFields, isMust));
        return controlApList;
    }

    /**
     * 根据字段获取实体的基础数据主键
     * @param field field
     * @param chgObject chgObject
     * @return String
     */
    private String getChgObjectBaseEntityId(String field, String chgObject) {
        // A DynamicObject of the chgObject type is created only to reach its property map.
        return ((BasedataProp) new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject)).getDataEntityType()
                .getProperties().get(field)).getBaseEntityId();
    }

    /**
     * 根据字段获取实体的字段名
     * @param field field
     * @param chgObject chgObject
     * @return String
     */
    private String getChgObjectFieldName(String field, String chgObject) {
        IDataEntityProperty dataEntityProperty = new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject))
                .getDataEntityType().getProperties().get(field);
        if (dataEntityProperty == null) {
            // An unknown field yields an empty caption rather than an exception.
            return "";
        }
        return dataEntityProperty.getDisplayName().getLocaleValue();
    }

    /**
     * 根据字段获取适用的下拉列表
     * @param field field
     * @param chgObject chgObject
     * @param val val
     * @return List<ComboItem>
     */
    private List<ComboItem> getChgObjectComboList(String field, String chgObject, String val) {
        // No trimming is done: "1,3" gives ["1","3"], while "1, 3" gives "1" and " 3".
        List<String> values = Arrays.asList(val.split(","));
        IDataEntityProperty dataEntityProperty = new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject))
                .getDataEntityType().getProperties().get(field);
        // A missing property is not a ComboProp, so it also falls to the yes/no list. In that case
        // the parsed values are not used.
        if (dataEntityProperty instanceof ComboProp) {
            return ChgGuideBaseDrawControlService.getInstance().formatComboItemList(dataEntityProperty, values);
        } else {
            // 非下拉属性按布尔值处理
            return formatComboListFromBoolean();
        }
    }

    /**
     * 构造布尔值对应的是/否下拉列表
     * @return List<ComboItem>
     */
    private List<ComboItem> formatComboListFromBoolean() {
        List<ComboItem> list = new ArrayList<>();
        ComboItem trueItem = new ComboItem();
        trueItem.setCaption(new LocaleString(ChgLocalValueService.getInstance().getChineseShi()));
        // Values "1" and "0" are what a fixed-value selection stores and later returns as "val".
        trueItem.setValue("1");
        list.add(trueItem);
        ComboItem falseItem = new ComboItem();
        falseItem.setCaption(new LocaleString(ChgLocalValueService.getInstance().getChineseNo()));
        falseItem.setValue("0");
        list.add(falseItem);
        return list;
    }

    /**
     * 变动类型控件
     * @param field field
     * @param allFields allFields
     * @return List<ControlAp<?>>
     */
    private List<ControlAp<?>> formatChgType(DynamicObject field, List<DrawFormFieldDto> allFields) {
        String fieldNumber = field.getString("chgfile");
        List<ControlAp<?>> controlApList = new ArrayList<>();
        // This key has no dash. showDataFromStrategy, setValueByCacheMap and formatDataReturned
        // build the same "chgcombo" plus field number key.
        FieldAp comboAp = new HRFieldAp.Builder("chgcombo" + fieldNumber).setName("").build();

        boolean isMust = field.getBoolean("required");
        boolean editable = field.getBoolean("editable");
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("fieldflex" + fieldNumber + "chgtype")
                .setName(CHINESE_FIELD_FLEX + fieldNumber + "chgtype").build();
        DrawFormFieldDto comboField = new DrawFormFieldDto().setField("chgcombo" + fieldNumber).setName("")
                .setClassSimpleName(ComboProp.class.getSimpleName()).setComboItemList(ChgCommonUtils.formatChgTypeComboItems()).
                setMustInput(isMust).setLock(editable);
        comboAp.setField(new ApControlService().createField(comboField));
        comboAp.setLock(comboField.getLock());
        allFields.add(comboField);
        flexPanelAp.getItems().add(comboAp);
        controlApList.add(flexPanelAp);

        // 自定义录入的控件
        controlApList.add(formatCustomControl(fieldNumber, allFields, isMust));
        return controlApList;
    }

    /**
     * 最终生成的实体，把清单中的所有的动态控件都注册进去
     * @param e the event arguments
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Properties are registered on a clone, so the original entity type passed in the event is
        // left as it was.
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is wrapped in a KDException whose error code is this class's simple
            // name.
            throw new KDException(exp, new ErrorCode(getClass().getSimpleName(), exp.getMessage()));
        }
        // 添加计算后需要制定的字段
        List<DrawFormFieldDto> drawFormFields = getAllFields();
        DynamicPanelUtils.registDynamicProps(newMainType, drawFormFields);
        e.setNewEntityType(newMainType);
    }

    /**
     * 获得所有的动态控件
     * @param e OnGetControlArgs
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        // 需要设计属性的动态控件
        List<DrawFormFieldDto> fields = getAllFields();

        // Every definition with the control's key is applied to it.
        fields.stream().filter(field -> HRStringUtils.equals(field.getField(), e.getKey()))
                .forEach(field -> {
                    // Every definition whose field equals the control key is applied to that
                    // control.
                    TemplateEditUtils.addGetControl(field, e, this);
                    // 多选基础资料添加F7选择前的值域过滤监听
                    if (HRStringUtils.equals(field.getClassSimpleName(), MulBasedataProp.class.getSimpleName())) {
                        // Only multi-select base-data definitions get the listener, so
                        // beforeF7Select runs only for value-range pickers.
                        MulBasedataEdit basedataEdit = (MulBasedataEdit) e.getControl();
                        basedataEdit.addBeforeF7SelectListener(this);
                    }
                });
    }

    /**
     * Rebuilds the field definitions from the JSON stored under "allFields". Only field, name,
     * classSimpleName, comboItemList, baseEntityId, lock and mustInput are restored; any other DTO
     * setting such as display style or the update-event flag is not carried across.
     */
    private List<DrawFormFieldDto> getAllFields() {
        String fieldList = (String) getView().getFormShowParameter().getCustomParam("allFields");
        List<Map<String, Object>> listMap = SerializationUtils.fromJsonString(fieldList, List.class);
        // Maps come from JSON, so comboItemList is restored as whatever list structure the
        // serializer produced. A null lock or mustInput stays null.
        return listMap.stream().map(map -> new DrawFormFieldDto().setField((String) map.get("field")).setName((String) map.get("name"))
                .setClassSimpleName((String) map.get("classSimpleName")).setComboItemList((List) map.get("comboItemList"))
                .setBaseEntityId((String) map.get("baseEntityId")).setLock((Boolean) map.get("lock")).setMustInput((Boolean) map.get("mustInput")))
                .collect(Collectors.toList());
    }

    /**
     * 创建完模型数据后添加动态控件
     * @param e EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs loadMetas again on the runtime show parameter, which re-queries the entries and
        // rewrites the custom parameters.
        FlexPanelAp flexPanelAp = loadMetas(getView().getFormShowParameter());
        if (flexPanelAp == null) {
            return;
        }
        Container fldPanel = getView().getControl("containerflex");
        // buildRuntimeControl turns the metadata into runtime controls. createControlIndex
        // registers them by key so that getControl and setEnable calls below can find them.
        fldPanel.getItems().addAll(flexPanelAp.buildRuntimeControl().getItems());
        getView().createControlIndex(fldPanel.getItems());

        // 根据传入参数中的数据回显页面
        showDataFromCache();
    }

    /**
     * 根据传入参数中的数据回显页面
     */
    private void showDataFromCache() {
        Map<String, Object> map = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("params");
        // 设置事务字段
        getModel().setValue("chgtactic", Long.parseLong((String) map.get("chgtactic")));
        // "data" uses the same keys that beforeDoOperation returns ("fields" and "mapping").
        // Without it, the page is filled from the strategy defaults instead.
        if (map.get("data") == null) {
            // 如果没有任何数据，从基础数据初始化页面，并且没有映射文件
            showDataFromStrategy();
            return;
        }
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<?, ?>) map.get("data")).get("fields");
        // The mapping object is set directly. beforeDoOperation later returns only its id.
        getModel().setValue("filemapping", ((Map<?, ?>) map.get("data")).get("mapping"));
        setValueByCacheMap(fields);
    }

    /**
     * 用基础数据直接展示页面
     */
    private void showDataFromStrategy() {
        Map<String, Object> paramMap = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("params");

        // 获取策略和事务的id
        Long strategyId = Long.parseLong((String) paramMap.get("chgstrategy"));
        Long tacticId = Long.parseLong((String) paramMap.get("chgtactic"));

        // 查询策略中的子分录配置
        HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        // This is the same query as loadMetas, so it visits the same entries in the same order.
        DynamicObject[] strategyConfig = strategyConfigHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("chgstrategy", "=", strategyId),
                new QFilter("chgtactic", "=", tacticId)
        });

        if (strategyConfig.length == 0) {
            return;
        }

        Arrays.stream(strategyConfig).forEach(con -> {
            // 设置是否可编辑
            String fieldNumber = con.getString("chgfile");
            // Starts each entry with the entity and field controls disabled, which matches an
            // unchecked box.
            setEnableByCheckBox(Boolean.FALSE, fieldNumber);
            // Enables or disables the value control from the entry's editable flag, but only when
            // a "val-" property was drawn.
            setEnableByStrategyConfig(fieldNumber, con.getBoolean("editable"));
            String limitType = con.getString("limittype");

            if (HRStringUtils.isEmpty(limitType)) {
                // Returning from the lambda skips only this entry; a blank limit type has no value
                // to preset.
                return;
            }
            // 设置具体值
            String val = (String) con.get("val");
            // For limit type "0", only a fixed comma list is preset. A value range is not
            // preselected here, and the picker shows the whole range through beforeF7Select.
            if (HRStringUtils.equals(limitType, "0") && HRStringUtils.isNotEmpty(val)) {
                String valField = "val-" + fieldNumber;
                getModel().setValue(valField, val);
            } else if (HRStringUtils.equals(limitType, "1")) {
                // 设置变动类型
                getModel().setValue("chgcombo" + fieldNumber, con.get("chgtype"));
            }
        });
    }

    /**
     * 设置页面上值域是否可编辑
     * @param fieldNumber fieldNumber
     * @param editable editable
     */
    private void setEnableByStrategyConfig(String fieldNumber, Boolean editable) {
        String field = "val-" + fieldNumber;
        // A "val-" property exists only when formatValueRange drew a range or fixed-value control,
        // so other fields are left alone.
        if (getModel().getProperty(field) != null) {
            getView().setEnable(editable, field);
        }
    }

    /**
     * 用前端缓存的数据回显页面
     * @param fields fields
     */
    private void setValueByCacheMap(List<Map<String, Object>> fields) {
        // Each map has the keys built by formatDataReturned and getSourceData: field, checkbox
        // "0"/"1", entitySource, fieldSource, and chgType, val or valrange.
        fields.forEach(field -> {
            String fieldNumber = (String) field.get("field");
            // 跳过字段为空的数据
            if (HRStringUtils.isEmpty(fieldNumber)) {
                return;
            }
            // 设置检出框
            String checkboxValue = (String) field.get("checkbox");
            // The stored string "0" or "1" is written into the boolean checkbox property.
            getModel().setValue("checkboxap-" + fieldNumber, checkboxValue);
            // 设置变动类型
            if (HRStringUtils.isNotEmpty((String) field.get("chgType"))) {
                getModel().setValue("chgcombo" + fieldNumber, field.get("chgType"));
            } else {
                // 处理值域或具体值
                setValueRangeOrVal(field);
            }
            // 设置控件是否可编辑
            if (HRStringUtils.equals(checkboxValue, "0")) {
                // Only "0" disables the entity and field controls explicitly. "1" fills them in
                // below.
                setEnableByCheckBox(Boolean.FALSE, fieldNumber);
            }
            if (HRStringUtils.equals(checkboxValue, "1")) {
                // 设置实体和字段
                getModel().setValue("baseentityap-" + fieldNumber, field.get("entitySource"));
                getModel().setValue("combo-" + fieldNumber, field.get("fieldSource"));
                if (HRStringUtils.isNotEmpty((String) field.get("entitySource"))) {
                    // Rebuilds the combo items from the saved entity so that the saved fieldSource
                    // is among the choices.
                    setFieldListByEntity((String) field.get("entitySource"), "combo-" + fieldNumber);
                }
            }
        });
    }

    /**
     * 设置值域或者具体值
     * @param field Map<String, Object>
     */
    private void setValueRangeOrVal(Map<String, Object> field) {
        String fieldNumber = (String) field.get("field");
        String number = "val-" + fieldNumber;
        // valrange is the serialized "id in" filter written by formatDataReturned. For example, a
        // filter on ids 101 and 102 loads those two rows from the picker's base entity and appends
        // two entries.
        if (HRStringUtils.isNotEmpty((String) field.get("valrange"))) {
            DynamicObjectCollection collection = getModel().getEntryEntity(number);
            QFilter qFilter = QFilter.fromSerializedString((String) field.get("valrange"));
            String entityName = ((MulBasedataProp) getModel().getDataEntityType().getProperties().get(number)).getBaseEntityId();
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{qFilter});
            for (DynamicObject row : dynamicObjects) {
                DynamicObject dyNew = collection.addNew();
                dyNew.set("fbasedataid", row);
                // Both the row object and its id are set on each multi-base-data entry;
                // formatDataReturned reads back the "fbasedataid_id" column.
                dyNew.set("fbasedataid_id", row.getLong("id"));
            }
            getModel().setValue(number, collection);
        }
        if (HRStringUtils.isNotEmpty((String) field.get("val"))) {
            // A fixed comma list is written directly to the combo. It runs after the range block,
            // so when both are present this value is the one written last.
            getModel().setValue(number, field.get("val"));
        }
    }

    /**
     * 属性改变事件
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Names look like "baseentityap-F1" or "checkboxap-F1". The replace-and-compare tests
        // below check whether the name contains a prefix.
        String field = e.getProperty().getName();

        // 联动基础实体和字段
        if (field.replace("baseentityap", "").length() != field.length()) {
            // Only the first change row is read.
            DynamicObject dataNew = (DynamicObject) e.getChangeSet()[0].getNewValue();
            getModel().setValue(field, dataNew);
            if (dataNew != null) {
                // The selected bos_objecttype row's id is used as the entity name. Replacing the
                // prefix turns "baseentityap-F1" into its paired "combo-F1".
                setFieldListByEntity(dataNew.getString("id"), field.replace("baseentityap", "combo"));
            }
        }
        // 根据检出框设置控件是否可编辑
        if (field.replace("checkboxap", "").length() != field.length()) {
            Boolean res = (Boolean) e.getChangeSet()[0].getNewValue();
            // Splitting on "-" gives the field number, for example "checkboxap-F1" gives "F1"; a
            // field number that contains a dash would be cut at that dash.
            setEnableByCheckBox(res, field.split("-")[1]);
        }
        // Refreshes the model cache after every property change, whichever branch ran.
        getModel().updateCache();
    }

    /**
     * 根据实体名设置实体字段
     * @param entitySource entitySource
     * @param comboNumber comboNumber
     */
    private void setFieldListByEntity(String entitySource, String comboNumber) {
        // Keeps only fields with a non-empty alias, using each field's display name as the caption
        // and its key as the value. distinct drops items that compare equal.
        List<kd.bos.form.field.ComboItem> list = MetadataServiceHelper.getDataEntityType(entitySource).getAllFields().entrySet().stream()
                .filter(Objects::nonNull)
                .filter(arg -> StringUtils.isNotEmpty(arg.getValue().getAlias()))
                .map(arg -> new kd.bos.form.field.ComboItem(arg.getValue().getDisplayName(), arg.getKey()))
                .distinct()
                .collect(Collectors.toList());
        ComboEdit comboEdit = getControl(comboNumber);
        comboEdit.setComboItems(list);
    }

    /**
     * 根据检出框是否被选中设置自定义录入项是否可编辑
     * @param res res
     * @param fieldNumber fieldNumber
     */
    private void setEnableByCheckBox(Boolean res, String fieldNumber) {
        String entityField = "baseentityap-" + fieldNumber;
        String comboField = "combo-" + fieldNumber;
        // res is unboxed, so callers must pass a non-null Boolean.
        if (res) {
            getView().setEnable(Boolean.TRUE, entityField, comboField);
        } else {
            getView().setEnable(Boolean.FALSE, entityField, comboField);
        }
    }

    /**
     * 操作提交时回传数据给父类
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the "do_save" operation returns data; other operations pass through unchanged.
        if (HRStringUtils.equals(key, "do_save")) {
            // 从表单控制属性动态获取所有原始字段
            String originFieldsStr = (String) getView().getFormShowParameter().getCustomParam("originFields");
            // One record per drawn non-empty field, in entry order, so "fields" keeps the
            // strategy's order.
            List<Map<String, Object>> originFields = SerializationUtils.fromJsonString(originFieldsStr, List.class);

            // 回传的标准数据
            List<Map<String, Object>> dataReturned = new ArrayList<>();

            originFields.forEach(originField -> {
                Map<String, Object> fieldData = formatDataReturned(originField);
                dataReturned.add(fieldData);
            });

            Map<String, Object> map = new HashMap<>();
            Map<String, Object> paramMap = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("params");
            Long tacticId = Long.parseLong((String) paramMap.get("chgtactic"));
            map.put("tactic", tacticId);
            map.put("fields", dataReturned);
            // "mapping" is included only when a mapping is selected, and it carries just the id.
            if (getModel().getValue("filemapping") != null) {
                map.put("mapping", ((DynamicObject) getModel().getValue("filemapping")).get("id"));
            }
            getView().returnDataToParent(map);
            // Clears the changed flag after the data is handed back, so the model no longer
            // reports unsaved edits.
            getModel().setDataChanged(false);
        }

    }

    /**
     * 格式化返回数据
     * @param originField Map<String, Object>
     * @return Map<String, Object>
     */
    private Map<String, Object> formatDataReturned(Map<String, Object> originField) {
        String limitType = (String) originField.get("limitType");
        Map<String, Object> fieldData = new HashMap<>();
        String fieldNumber = (String) originField.get("field");
        fieldData.put("field", fieldNumber);
        // For limit type "1", the result has the source data plus the chosen change type and no
        // "class" key.
        if (HRStringUtils.equals(limitType, "1")) {
            getSourceData(fieldData);
            fieldData.put("chgType", getModel().getValue("chgcombo" + fieldNumber));
        } else {
            String className = (String) originField.get("class");
            fieldData.put("class", className);
            getSourceData(fieldData);

            // Fields whose "class" was never set (no range and no fixed values) return only
            // checkbox and source data.
            if (HRStringUtils.isEmpty(className)) {
                return fieldData;
            }

            // 获取当前值域以及指定的值
            String fixedField = "val-" + fieldNumber;
            if (HRStringUtils.equals(className, ComboProp.class.getSimpleName())) {
                // For fixed values, the raw value of the multi-select combo is returned as "val".
                fieldData.put("val", getModel().getValue(fixedField));
            } else {
                MulBasedataDynamicObjectCollection collection
                        = (MulBasedataDynamicObjectCollection) getModel().getValue(fixedField);
                // Range selections are returned as a serialized "id in" filter over the chosen
                // base-data ids. For example, picks 101 and 102 give a filter on those two ids,
                // and setValueRangeOrVal reloads the rows with it.
                List<Long> ids = collection.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", ids);
                fieldData.put("valrange", qFilter.toSerializedString());
            }
        }
        return fieldData;
    }

    /**
     * 获取数据源
     * @param dataMap Map<String, Object>
     */
    private void getSourceData(Map<String, Object> dataMap) {
        String fieldNumber = (String) dataMap.get("field");
        String checkBox = "checkboxap-" + fieldNumber;
        // The checkbox value is unboxed below, so it must be non-null.
        Boolean checkBoxValue = (Boolean) getModel().getValue(checkBox);
        // 检出框的布尔值转为0、1
        dataMap.put("checkbox", checkBoxValue ? "1" : "0");
        // A checked box with no entity chosen returns an empty entity source.
        DynamicObject entity = (DynamicObject) getModel().getValue("baseentityap-" + fieldNumber);
        dataMap.put("entitySource", checkBoxValue && entity != null ? entity.get("id") : "");
        // Unchecked fields return empty strings for both sources, so setValueByCacheMap skips
        // filling them.
        dataMap.put("fieldSource", checkBoxValue ? getModel().getValue("combo-" + fieldNumber) : "");
    }

    /**
     * 根据值域过滤关联基础资料
     * F7选择之前
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        //过滤值域条件
        String key = basedataEdit.getKey();
        Map<String, String> baseFields
                = SerializationUtils.fromJsonString((String)getView().getFormShowParameter().getCustomParam("baseFields"), Map.class);
        String valueRange = baseFields.get(key);
        // Pickers without a stored range get no extra filter.
        if (valueRange != null) {
            QFilter qFilter = QFilter.fromSerializedString(valueRange);
            // The range filter is converted to an array and attached as the picker's custom
            // filters, so only rows inside the configured range are offered.
            beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
        }
    }
}
