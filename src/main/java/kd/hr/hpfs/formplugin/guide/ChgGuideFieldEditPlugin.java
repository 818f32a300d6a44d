/*
 * Builds and drives a dynamically drawn form on which each property of a change-object entity gets
 * a row for choosing where its value comes from. loadMetas reads the "params" custom parameter,
 * draws one row per property and serialises the generated field descriptors, base-data ranges and
 * origin field names into the show parameter; getEntityType and onGetControl then turn those
 * descriptors into model properties and controls. After new data is created, the rows are added at
 * runtime and filled from a value cache, the tactic configuration or defaults, with
 * setEnableBySourceType showing the controls for each source type. The page cache holds the
 * "allFields" and "originFields" JSON between requests, and the "cacherecall" operation gathers
 * every row into "fieldCache", which beforeClosed returns to the parent view.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.control.HRVectorAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.common.constants.ChgConstants;
import kd.hr.hpfs.common.constants.ChgGuideConstants;
import kd.hr.hpfs.common.constants.ChgRuleConstants;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;
import kd.hr.hpfs.formplugin.service.ChgGuideBaseDrawControlService;
import kd.hr.hpfs.formplugin.util.ChgCommonUtils;
import kd.hr.hpfs.formplugin.util.ChgStyleUtils;
import kd.hr.hpfs.formplugin.util.DynamicPanelUtils;
import kd.hr.hpfs.formplugin.util.PageDrawerUtils;
import kd.hr.hpfs.formplugin.util.TemplateEditUtils;

/**
 * Implements the constant interfaces so that constants such as FIELDS_PROCESSED_BY_SYSTEM and
 * CHINESE_FIELD_FLEX are used unqualified, and implements BeforeF7SelectListener so that
 * onGetControl can register this plugin on every generated base-data and multi-base-data control.
 */
public class ChgGuideFieldEditPlugin extends HRDataBaseEdit
        implements ChgConstants, ChgStrategyConstants, ChgRuleConstants, ChgGuideConstants,
        BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(ChgGuideFieldEditPlugin.class);

    /**
     * Supplies client metadata for the container keyed "containerflex": only the items of the
     * freshly drawn panel are sent, under that id. Calling loadMetas here also writes "allFields",
     * "baseFields" and "originFields" into the show parameter, which getAllFields, getOriginFields
     * and beforeF7Select read later.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is this form's show parameter, which carries the "params" map built by
        // the caller.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp flexPanelAp = loadMetas(formShowParameter);
        Map<String, Object> flexMap = new HashMap<>(4);
        flexMap.put("id", "containerflex");
        flexMap.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(flexMap);
    }

    /**
     * Draws the whole panel from the "params" custom parameter, which must hold "tacticConfig",
     * "tacticMap" and "carrier"; a missing "params" makes map.get throw NullPointerException.
     * formatEntityFlexAp fills the three collections as a side effect while drawing, and they are
     * then stored as JSON custom params. This runs from both loadCustomControlMetas and
     * afterCreateNewData and overwrites the custom params each time, but getAllFields and
     * getOriginFields prefer the page cache once it holds a copy.
     */
    private FlexPanelAp loadMetas(FormShowParameter formShowParameter) {
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("params");
        List<DrawFormFieldDto> allFields = new ArrayList<>();
        Map<String, String> baseFields = new HashMap<>(16);
        Map<String, String> originFields = new HashMap<>(16);
        // Root panel whose key matches the existing container, so its items can be merged into
        // that container.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("containerflex").setName(CHINESE_CONTAINER_FLEX).build();
        List<Map<String, Object>> tacticConfig = (List<Map<String, Object>>) map.get("tacticConfig");
        Map<String, Object> tacticMap = (Map<String, Object>) map.get("tacticMap");
        String carrier = (String) map.get("carrier");
        flexPanelAp.getItems().add(formatEntityFlexAp(tacticConfig, allFields, baseFields, originFields,
                tacticMap, carrier, formShowParameter));
        // Stored as JSON strings so they survive between requests; getAllFields and
        // getOriginFields copy them into the page cache on first use.
        formShowParameter.getCustomParams().put("allFields", SerializationUtils.toJsonString(allFields));
        formShowParameter.getCustomParams().put("baseFields", SerializationUtils.toJsonString(baseFields));
        formShowParameter.getCustomParams().put("originFields", SerializationUtils.toJsonString(originFields));
        return flexPanelAp;
    }

    /**
     * 个性化策略Ap
     *
     * @return KD AP
     */
    private FlexPanelAp formatEntityFlexAp(List<Map<String, Object>> tacticConfig, List<DrawFormFieldDto> allFields, Map<String, String> baseFields,
                                           Map<String, String> originFields, Map<String, Object> tacticMap,
                                           String carrier, FormShowParameter formShowParameter) {
        // Draws a header panel for the tactic plus one row per eligible property of the change
        // object. Each row holds a name text control and then either its configured controls or
        // default source-selection controls, depending on whether the tactic configuration lists
        // the field. Every generated control is recorded in allFields, base-data value ranges land
        // in baseFields, and originFields maps property name to display name.
        String tacticName = PageDrawerUtils.getNameLocalValue((Map<String, String>) tacticMap.get("name"));
        String tacticNumber = (String) tacticMap.get("number");
        Map<String, String> changeObject = (Map<String, String>) tacticMap.get("chgobject");
        // Without a "chgobject" map only the bare header panel is returned, so allFields and
        // originFields stay empty and no field rows are drawn or later initialised.
        if (CollectionUtils.isEmpty(changeObject)) {
            return formatAllScheduleTable(tacticNumber, tacticName, allFields, originFields);
        }
        String chgObject = changeObject.get("id");
        // Kept in the show parameter for autoMatch, which passes it to the match dialog as
        // "targetEntity".
        formShowParameter.setCustomParam("chgObject", chgObject);
        // Collectors.toMap throws IllegalStateException if two configuration rows share the same
        // "chgfile", so each field may be configured only once.
        Map<String, Map<String, Object>> tacticFieldMap = tacticConfig.stream()
                .collect(Collectors.toMap(row -> (String) row.get("chgfile"), row -> row));
        // A DynamicObject is built only to reach the entity type's property collection.
        DataEntityPropertyCollection dataEntityPropertyCollection = new DynamicObject(
                MetadataServiceHelper.getDataEntityType(chgObject)).getDataEntityType().getProperties();
        // 初始化一个改变的tac
        FlexPanelAp tacticAp = ChgStyleUtils.formatStrategyTacticAp(tacticNumber, tacticName);
        LabelAp labelAp = new HRLabelAp.Builder("label-"
                + tacticNumber).setFontSize(16).setMarginTop("18px").setMarginBottom("10px").setMarginLeft("7px")
                .setForeColor("#666666").setShrink(0).setName(tacticName).build();
        tacticAp.getItems().add(labelAp);
        Set<String> sysFields = new HashSet<>(Arrays.asList(FIELDS_PROCESSED_BY_SYSTEM));
        Set<String> chgSysFields = new HashSet<>();
        // Properties listed in FIELDS_PROCESSED_BY_SYSTEM and every name ending in "_id" are
        // skipped; for example a property "org_id" is left out while "org" is kept. A missing
        // display name becomes an empty string. Because originFields is a HashMap, rows are drawn
        // in its iteration order rather than in the entity's property order.
        originFields.putAll(dataEntityPropertyCollection.stream()
                .filter(property -> (!sysFields.contains(property.getName())
                        && !chgSysFields.contains(property.getName())
                        && !property.getName().endsWith("_id")))
                .collect(Collectors.toMap(property -> property.getName(), property -> property.getDisplayName()
                        == null ? "" : property.getDisplayName().getLocaleValue())));
        originFields.forEach((name, displayName) -> {
            // Row container for one field; formatFieldText adds the name text control to it and
            // records its descriptor in allFields.
            FlexPanelAp flexPanelAp = ChgStyleUtils.formatStrategyTacticFiledFlex(tacticNumber, name);
            ChgGuideBaseDrawControlService.getInstance()
                    .formatFieldText(flexPanelAp, name, displayName, allFields);
            // Fields named in the tactic configuration are drawn according to their limit type.
            if (tacticFieldMap.get(name) != null) {
                flexPanelAp.getItems()
                        .add(formatStrategyFiledFlex(tacticFieldMap.get(name), allFields, baseFields, carrier));
            } else {
                // Unconfigured fields get a synthetic configuration (not required, editable, empty
                // limit type, pointing back at this tactic), so they are drawn the same way as a
                // configured field with limit type "".
                Map<String, Object> configMap = new HashMap<>();
                configMap.put("required", Boolean.FALSE);
                configMap.put("chgfile", name);
                configMap.put("limittype", "");
                configMap.put("editable", Boolean.TRUE);
                configMap.put("chgtactic", tacticMap);
                flexPanelAp.getItems()
                        .add(formatOtherFieldFlex(configMap, allFields, baseFields, name, displayName, carrier));
            }
            tacticAp.getItems().add(flexPanelAp);
        });
        return tacticAp;
    }

    /**
     * 全表数据单项变化指导策略，差异化格式化
     */
    private FlexPanelAp formatAllScheduleTable(String tacticNumber, String tacticName,
                                               List<DrawFormFieldDto> allFields, Map<String, String> originFields) {
        // Returns only the tactic header panel; this path adds nothing to allFields or
        // originFields, so later steps find no field rows.
        return ChgStyleUtils.formatStrategyTacticAp(tacticNumber, tacticName);
    }

    /**
     * Draws the default row for a field absent from the tactic configuration: the source-selection
     * panel with required set to false and the caller's display name, followed by a match icon
     * with an empty font class that setControlStatus hides until autoMatchCallBack shows it.
     */
    private FlexPanelAp formatOtherFieldFlex(Map<String, Object> configMap, List<DrawFormFieldDto> allFields,
                                             Map<String, String> baseFields, String name, String displayName,
                                             String carrier) {
        FlexPanelAp customAp = formatMappingSourceDraw(configMap, name, allFields, baseFields,
                "", displayName, Boolean.FALSE, carrier);
        customAp.getItems().add(getVectorAp(name, ""));
        return customAp;
    }

    /**
     * Draws a configured field according to "limittype". The configuration must carry Boolean
     * "required" and "editable" values and a non-null "limittype", because unboxing a null Boolean
     * or switching on a null string throws NullPointerException. The display name comes from the
     * change object's metadata rather than from the caller.
     */
    private FlexPanelAp formatStrategyFiledFlex(Map<String, Object> configMap, List<DrawFormFieldDto> allFields,
                                                Map<String, String> baseFields, String carrier) {
        String tacticNumber = (String) ((Map<String, Object>) configMap.get("chgtactic")).get("number");
        String fieldNumber = (String) configMap.get("chgfile");
        FlexPanelAp flexPanelAp = ChgStyleUtils.formatStrategyTacticFiledFlex(tacticNumber, fieldNumber);
        // A configuration without a field number yields just the empty row container.
        if (HRStringUtils.isEmpty(fieldNumber)) {
            return flexPanelAp;
        }
        String chgObject = (String) ((Map<String, Object>) ((Map<String, Object>) configMap
                .get("chgtactic")).get("chgobject")).get("id");
        boolean isMust = (boolean) configMap.get("required");
        boolean editable = (boolean) configMap.get("editable");
        String limitType = (String) configMap.get("limittype");
        String displayName = PageDrawerUtils.getChgObjectFieldName(fieldNumber, chgObject);
        // "" gives the source-selection panel plus a match icon. "0" gives a "fixedval" panel with
        // the combo, the fixed-value controls and a match icon. "1" appends the change-type
        // controls directly to the row container, with no match icon. Any other value leaves the
        // container empty. The "" and "0" branches return a new panel instead of the container
        // built above.
        switch (limitType) {
            case "":
                FlexPanelAp customAp = formatMappingSourceDraw(configMap, fieldNumber, allFields,
                        baseFields, limitType, displayName, isMust, carrier);
                customAp.getItems().add(getVectorAp(fieldNumber, ""));
                return customAp;
            case "0":
                // The panel key "fixedval" + field number has no hyphen, so it differs from the
                // "fixedval-" + field value control that setEnableBySourceType toggles.
                FlexPanelAp fixedAp = new HRFlexPanelAp.Builder("fixedval" + fieldNumber)
                        .setName(CHINESE_FIELD_FLEX + fieldNumber).setWrap(Boolean.FALSE).setOverflow("auto")
                        .build();
                fixedAp.getItems().add(ChgGuideBaseDrawControlService.getInstance()
                        .formatFieldCombo(fieldNumber, configMap, allFields, limitType, displayName, isMust,
                                carrier));
                fixedAp.getItems().addAll(ChgGuideBaseDrawControlService.getInstance()
                        .formatFixedVal(fieldNumber, configMap, allFields, new ArrayList<>(),
                                baseFields, displayName, carrier));
                fixedAp.getItems().add(getVectorAp(fieldNumber, ""));
                return fixedAp;
            case "1":
                flexPanelAp.getItems().addAll(ChgGuideBaseDrawControlService.getInstance().formatChgType(fieldNumber, isMust,
                        editable, allFields, configMap, new ArrayList<>(), baseFields, displayName));
                break;
            default:
                break;
        }
        return flexPanelAp;
    }

    /**
     * The key "matchicon-" + field name is shared by drawing, by setControlStatus, which hides
     * every icon, and by reload, which replaces the icon metadata after auto matching.
     */
    private VectorAp getVectorAp(String name, String fontClass) {
        return new HRVectorAp.Builder("matchicon-" + name).setfontClass(fontClass)
                .setMarginTop("18px").build();
    }

    /**
     * 指定来源
     *
     * @param configMap    变化要素配置
     * @param name         变化要素编码
     * @param allFields    字段集合
     * @param baseFields   基础资料集合
     * @param limitType    限制类型
     * @param displayName  显示名称
     * @param isMust       是否必录
     * @param carrier      载体
     * @return 指定来源AP
     */
    private FlexPanelAp formatMappingSourceDraw(Map<String, Object> configMap, String name,
                                                List<DrawFormFieldDto> allFields,
                                                Map<String, String> baseFields, String limitType,
                                                String displayName, boolean isMust, String carrier) {
        // All three groups of controls are drawn for every field whatever the current source;
        // setEnableBySourceType later decides which are visible. The panel does not wrap and has
        // its overflow set to auto.
        FlexPanelAp customAp = new HRFlexPanelAp.Builder("appointed" + name)
                .setName(CHINESE_FIELD_FLEX + name).setWrap(Boolean.FALSE).setOverflow("auto").build();
        customAp.getItems().add(ChgGuideBaseDrawControlService.getInstance()
                .formatFieldCombo(name, configMap, allFields, limitType, displayName, isMust, carrier));
        customAp.getItems().addAll(ChgGuideBaseDrawControlService.getInstance()
                .formatCustomSource(name, isMust, allFields, displayName));
        customAp.getItems().addAll(ChgGuideBaseDrawControlService.getInstance().formatFixedValV1(name, configMap,
                allFields, new ArrayList<>(), baseFields, displayName));
        return customAp;
    }

    /**
     * 基础资料F7设置
     *
     * @param beforeF7SelectEvent 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the F7 list of a generated base-data control to the value range recorded while
        // drawing. "baseFields" maps a control key to a serialised QFilter, and keys without an
        // entry keep the unfiltered list. The map is read from the show parameter, not the page
        // cache.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // 当前所有基础资料字段及其取值范围
        Map<String, String> baseFields = (Map<String, String>) SerializationUtils.fromJsonString((String) getView()
                .getFormShowParameter().getCustomParam("baseFields"), Map.class);
        String valueRange = baseFields.get(key);
        if (valueRange == null) {
            return;
        }
        // toArray splits the stored filter into the QFilter array that setCustomQFilters expects.
        QFilter qFilter = QFilter.fromSerializedString(valueRange);
        beforeF7SelectEvent.setCustomQFilters(Arrays.asList(qFilter.toArray()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        // setControlStatus runs before every data bind, so the read-only names and the hidden
        // buttons and icons are applied each time the form is bound.
        super.beforeBindData(e);
        setControlStatus();
    }

    /**
     * 隐藏/禁用部分控件
     * 设置状态(状态设置)
     */
    private void setControlStatus() {
        //只读名称
        getAllFields().values().forEach(drawFormFieldDto -> {
            // Controls whose key starts with "text_" hold the field names written during
            // initialisation, so they are made read-only.
            String field = drawFormFieldDto.getField();
            if (field.startsWith("text_")) {
                getView().setEnable(false, field);
            }
        });
        // The carrier lives in the parent view's page cache. With the bill carrier the
        // "batchprocess" control is hidden; with any other carrier, including none, "match" is
        // hidden, so auto matching is offered only with the bill carrier.
        String carrier = getView().getParentView().getPageCache().get("carrier");
        if (HRStringUtils
                .equals(carrier, ChgCarrierEnum.CARRIER_BILL.getCode())) {
            getView().setVisible(false, "batchprocess");
        } else {
            getView().setVisible(false, "match");
        }
        // Every match icon starts hidden; reload shows only the icons of fields that auto matching
        // touched.
        String[] matchIconKeys = getOriginFields().keySet().stream().map(row -> "matchicon-" + row).toArray(String[]::new);
        getView().setVisible(false, matchIconKeys);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // loadCustomControlMetas only sends metadata, so the same panel is rebuilt here and its
        // runtime controls are added to "containerflex" and indexed, which lets getControl and the
        // model reach them. initValue comes last because it sets values and visibility on those
        // controls.
        super.afterCreateNewData(e);
        FlexPanelAp flexPanelAp = loadMetas(getView().getFormShowParameter());
        Container fldPanel = getView().getControl("containerflex");
        fldPanel.getItems().addAll(flexPanelAp.buildRuntimeControl().getItems());
        getView().createControlIndex(fldPanel.getItems());
        initValue();
    }

    private boolean isAddStatus() {
        // Compares the show status with OperationStatus.ADDNEW to tell whether the form was opened
        // to create a new record.
        int operateStatus = getView().getFormShowParameter().getStatus().getValue();
        return operateStatus == OperationStatus.ADDNEW.getValue();
    }

    /**
     * Caches "tacticMap" as JSON for formatAppointedFieldMap, then picks where initial values come
     * from: a new form with no "chgRuleId" in the parent cache is filled from the tactic
     * configuration, and anything else is filled from saved values through afterLoadData.
     */
    private void initValue() {
        Map<String, Object> params = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("params");
        Map<String, Object> tacticMap = (Map<String, Object>) params.get("tacticMap");
        getPageCache().put("tacticMap", SerializationUtils.toJsonString(tacticMap));
        String chgRuleId = getView().getParentView().getPageCache().get("chgRuleId");
        if (isAddStatus() && HRStringUtils.isEmpty(chgRuleId)) {
            afterCreateNewData();
        } else {
            afterLoadData();
        }
    }

    /**
     * Initialises each origin field in priority order: an entry in "fieldsValueCache" goes through
     * initValueByCache, a tactic configuration row through initValueByLimitType, and anything else
     * falls back to source "3". Fields without a "text_" descriptor were never drawn and are
     * skipped.
     */
    private void afterCreateNewData() {
        Map<String, Object> params = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("params");
        // 构造fixedVal
        List<Map<String, Object>> tacticConfig = (List<Map<String, Object>>) params.get("tacticConfig");
        // Same uniqueness rule as in drawing: a repeated "chgfile" makes toMap throw
        // IllegalStateException.
        Map<String, Map<String, Object>> tacticFieldMap = tacticConfig.stream().collect(
                Collectors.toMap(tactic -> (String) tactic.get("chgfile"), tactic -> tactic));
        Map<String, DrawFormFieldDto> allFields = getAllFields();
        Map<String, String> originFields = getOriginFields();
        Map<String, Map<String, Object>> fieldsMap = (Map<String, Map<String, Object>>) params.get("fieldsValueCache");
        String carrier = getView().getParentView().getPageCache().get("carrier");
        originFields.forEach((name, displayName) -> {
            DrawFormFieldDto drawFormFieldText = allFields.get("text_" + name);
            if (drawFormFieldText == null) {
                return;
            }
            // Writes the field's name into its read-only text control.
            getModel().setValue(drawFormFieldText.getField(), drawFormFieldText.getName());
            Map<String, Object> field = tacticFieldMap.get(name);
            if (fieldsMap != null && fieldsMap.get(name) != null) {
                initValueByCache(fieldsMap.get(name), name);
            } else if (field != null) {
                initValueByLimitType(field, name);
            } else {
                // With the bill carrier the combo is fixed to "3" and disabled; other carriers
                // leave the combo value unset and only get the "3" visibility.
                if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_BILL.getCode())) {
                    getModel().setValue("sourcecombo-" + name, "3");
                    getView().setEnable(false, "sourcecombo-" + name);
                }
                setEnableBySourceType("3", name);
            }

        });
    }

    /**
     * Sets initial state from a tactic configuration row. "" locks the source combo at "3"; "0"
     * defers to setValueByStrategy; "1" hides the fixed value, as any change type other than "4"
     * does, and copies "chgtype" into "chgcombo" + name, a key without a hyphen. A null
     * "limittype" makes the switch throw NullPointerException.
     */
    private void initValueByLimitType(Map<String, Object> field, String name) {
        String limitType = (String) field.get("limittype");
        switch (limitType) {
            case "":
                getModel().setValue("sourcecombo-" + name, "3");
                getView().setEnable(false, "sourcecombo-" + name);
                setEnableBySourceType("3", name);
                break;
            case "0":
                setValueByStrategy(field, name);
                break;
            case "1":
                setEnableByEqualsType("3", name);
                getModel().setValue("chgcombo" + name, field.get("chgtype"));
                break;
            default:
                break;
        }
    }

    /**
     * 指导策略
     *
     * @param field 字段信息
     * @param name  字段编码
     */
    private void setValueByStrategy(Map<String, Object> field, String name) {
        // Chooses the source from the configuration in this order: an explicit "val", then
        // "valuefixed", then the range filter "valrange_tag". If none is set, the field is left
        // untouched.
        String val = (String) field.get("val");
        String comboName = "sourcecombo-" + name;
        String valFixedField = "fixedval-" + name;
        if (HRStringUtils.isNotEmpty(val)) {
            // Commas become spaces before splitting. For "101,102" the array is ["101", "102"],
            // length 2, so the source is "3"; for "101" the length is 1, so the source is "4". In
            // both cases the first element goes into the fixed value and the whole string into
            // "val-" + name.
            String[] valArr = val.replace(",", " ").trim().split(" ");
            String valField = "val-" + name;
            getModel().setValue(valField, val);
            String sourceCombo = valArr.length == 1 ? "4" : "3";
            getModel().setValue(valFixedField, valArr[0]);
            getModel().setValue(comboName, sourceCombo);
            setEnableBySourceType(sourceCombo, name);
        } else if (field.get("valuefixed") != null) {
            // Concatenating with "" accepts either a Long or a String; a value that is not a whole
            // number makes parseLong throw NumberFormatException.
            Long valueFixed = Long.parseLong(field.get("valuefixed") + "");
            setEnableBySourceType("4", name);
            getModel().setValue(comboName, "4");
            getModel().setValue(valFixedField, valueFixed);
        } else {
            String valRange = (String) field.get("valrange_tag");
            if (HRStringUtils.isNotEmpty(valRange)) {
                // The serialised range filter is run against the field's base-data entity. Exactly
                // one matching record selects source "4" with that record's id as the fixed value;
                // zero or several matches, for example three, select source "3" and leave the
                // fixed value empty.
                QFilter qFilter = QFilter.fromSerializedString(valRange);
                DynamicObject[] dyns = getDataByQFilter(qFilter, field);
                // A null query result is treated as no matches.
                List<Object> value = dyns == null ? Collections.emptyList() :
                        Arrays.stream(dyns).map(row -> row.get("id")).collect(Collectors.toList());
                String sourceCombo;
                if (value.size() == 1) {
                    sourceCombo = "4";
                    getModel().setValue(comboName, sourceCombo);
                    getModel().setValue(valFixedField, value.get(0));
                } else {
                    sourceCombo = "3";
                    getModel().setValue(comboName, sourceCombo);
                }
                setEnableBySourceType(sourceCombo, name);
            }
        }
    }

    /**
     * Finds the base-data entity behind the field on the change object, using the nested
     * "chgtactic", "chgobject", "id" path of the configuration row, and queries only the "id"
     * column with the given filter.
     */
    private DynamicObject[] getDataByQFilter(QFilter qFilter, Map<String, Object> field) {
        String fieldNumber = (String) field.get("chgfile");
        String chgObject = (String) ((Map<String, Object>) ((Map<String, Object>) field
                .get("chgtactic")).get("chgobject")).get("id");
        String baseEntityId = ChgGuideBaseDrawControlService.getInstance()
                .getChgObjectBaseEntityId(fieldNumber, chgObject);
        return new HRBaseServiceHelper(baseEntityId).query("id", new QFilter[]{qFilter});
    }

    /**
     * Fills the form from saved values when it is not a fresh rule. Saved rows from
     * "tacticConfigValue" are keyed by lower-cased "chgfile", and "fileTacticValue" entries are
     * added only for keys not already present, so a "tacticConfigValue" row wins on a clash. Each
     * eligible property then uses "fieldsValueCache" first, the merged saved row second and source
     * "3" last.
     */
    private void afterLoadData() {
        Map<String, Object> params = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("params");
        Map<String, Object> tacticMap = (Map<String, Object>) params.get("tacticMap");
        Map<String, String> changeObject = (Map<String, String>) tacticMap.get("chgobject");
        // No change object means no rows were drawn, so there is nothing to fill.
        if (changeObject == null) {
            return;
        }
        String chgObject = changeObject.get("id");
        List<Map<String, Object>> tacticConfigValueList = (List<Map<String, Object>>) params.get("tacticConfigValue");
        Map<String, Map<String, Object>> fileTacticValueMap = (Map<String, Map<String, Object>>)
                params.get("fileTacticValue");
        Map<String, Map<String, Object>> tacticConfigValueMap = tacticConfigValueList == null ?
                new HashMap<>(16) :
                tacticConfigValueList.stream().collect(
                        Collectors.toMap(row -> ((String) row.get("chgfile")).toLowerCase(Locale.ROOT), row -> row));
        // "params" must carry "fileTacticValue" whenever a change object is set, because forEach
        // on a null map throws NullPointerException.
        fileTacticValueMap.forEach(tacticConfigValueMap::putIfAbsent);
        DataEntityPropertyCollection dataEntityPropertyCollection = new DynamicObject(
                MetadataServiceHelper.getDataEntityType(chgObject)).getDataEntityType().getProperties();
        Set<String> sysFields = new HashSet<>(Arrays.asList(FIELDS_PROCESSED_BY_SYSTEM));
        Set<String> chgSysFields = new HashSet<>();
        Map<String, DrawFormFieldDto> allFields = getAllFields();
        Map<String, Map<String, Object>> fieldsMap = (Map<String, Map<String, Object>>) params
                .get("fieldsValueCache");
        // Uses the same property filter as formatEntityFlexAp but walks the entity's own property
        // order; properties without a drawn "text_" control are skipped.
        dataEntityPropertyCollection.stream()
                .filter(property -> (!sysFields.contains(property.getName())
                        && !chgSysFields.contains(property.getName())
                        && !property.getName().endsWith("_id")))
                .forEach(property -> {
                    String field = property.getName();
                    DrawFormFieldDto drawFormFieldText = allFields.get("text_" + field);
                    if (drawFormFieldText == null) {
                        return;
                    }
                    getModel().setValue(drawFormFieldText.getField(), drawFormFieldText.getName());
                    Map<String, Object> fieldValueMap = fieldsMap == null ? null : fieldsMap.get(field);
                    Map<String, Object> tacticConfigValue = tacticConfigValueMap.get(field);
                    if (fieldValueMap != null) {
                        initValueByCache(fieldValueMap, field);
                    } else if (tacticConfigValue != null) {
                        initValueByCache(tacticConfigValue, field);
                    } else {
                        setEnableBySourceType("3", field);
                    }
                });
    }

    /**
     * Restores one field from a cached or saved row. The source type is derived rather than
     * stored: a non-empty "valuefixed" means "4", a non-empty "fieldsource" with the action
     * carrier means "5", and otherwise "3" is restored through setAppointedSource. Limit type "0"
     * goes to setValueRangeOrVal and "1" restores the change-type combo. "limittype" must not be
     * null, and "valuefixed" must be a String or the cast fails.
     */
    private void initValueByCache(Map<String, Object> tacticConfigValue, String field) {
        String limitType = (String) tacticConfigValue.get("limittype");
        String valueFixed = (String) tacticConfigValue.get("valuefixed");
        String carrier = getView().getParentView().getPageCache().get("carrier");
        switch (limitType) {
            case "":
                if (HRStringUtils.isNotEmpty(valueFixed)) {
                    setEnableBySourceType("4", field);
                    getModel().setValue("sourcecombo-" + field, "4");
                    getModel().setValue("fixedval-" + field, tacticConfigValue.get("valuefixed"));
                } else {
                    if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())
                            && HRStringUtils.isNotEmpty((String) tacticConfigValue.get("fieldsource"))) {
                        setEnableBySourceType("5", field);
                        getModel().setValue("sourcecombo-" + field, "5");
                        // Without an entity source the field stays on "5" with empty source
                        // controls.
                        Object object = tacticConfigValue.get("entitysource");
                        if (Objects.isNull(object)) {
                            return;
                        }
                        // The entity source arrives either as its number or as a map holding
                        // "number".
                        String entitySource = object instanceof String ?
                                (String) object : ((Map<String, String>) object).get("number");
                        String entityField = (String) tacticConfigValue.get("fieldsource");
                        getModel().setValue("baseentityap-" + field, entitySource);
                        getModel().setValue("combo-" + field, entityField);
                        if (HRStringUtils.isNotEmpty(entitySource)) {
                            // Fills the field-source combo with the fields of the chosen entity.
                            setFieldListByEntity(entitySource, "combo-" + field);
                        }
                    } else {
                        // setAppointedSource may still switch to "5": with the action carrier, an
                        // empty "fieldsource" but a non-null "entitysource" ends on source "5".
                        setEnableBySourceType("3", field);
                        getModel().setValue("sourcecombo-" + field, "3");
                        setAppointedSource(field, tacticConfigValue, false);
                    }
                }
                break;
            case "0":
                setValueRangeOrVal(field, tacticConfigValue);
                break;
            case "1":
                // Change type "4" shows the fixed-value control and restores its value; otherwise
                // the saved "chgtype" is copied and the fixed value stays hidden.
                if (HRStringUtils.isNotEmpty(valueFixed)) {
                    setEnableByEqualsType("4", field);
                    getModel().setValue("chgcombo" + field, "4");
                    getModel().setValue("fixedval-" + field, valueFixed);
                } else {
                    setEnableByEqualsType("3", field);
                    getModel().setValue("chgcombo" + field, tacticConfigValue.get("chgtype"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the appointed-source state: source "3" first, then, if an "entitysource" exists, "5"
     * for the action carrier, the entity and field source values and the field-source combo items.
     * Without an "entitysource" the field stays on "3" with nothing else set.
     */
    private void setAppointedSource(String name, Map<String, Object> field, boolean invisible) {
        getModel().setValue("sourcecombo-" + name, "3");
        setEnableBySourceType("3", name);
        Object object = field.get("entitysource");
        if (Objects.isNull(object)) {
            return;
        }
        String carrier = getView().getParentView().getPageCache().get("carrier");
        if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())) {
            getModel().setValue("sourcecombo-" + name, "5");
            setEnableBySourceType("5", name);
        }
        // Accepts the entity as a number string or as a map with "number", as initValueByCache
        // does.
        String entitySource = object instanceof String ? (String) object : ((Map<String, String>) object).get("number");
        String entityField = (String) field.get("fieldsource");
        getModel().setValue("baseentityap-" + name, entitySource);
        getModel().setValue("combo-" + name, entityField);
        if (HRStringUtils.isNotEmpty(entitySource)) {
            setFieldListByEntity(entitySource, "combo-" + name);
        }
    }

    /**
     * Builds combo items from every field of the entity, labelled "display name(field key)" with
     * the field key as the value; a field "name" shown as "Name" becomes the item "Name(name)".
     */
    private void setFieldListByEntity(String entitySource, String comboNumber) {
        List<ComboItem> list = MetadataServiceHelper.getDataEntityType(entitySource).getAllFields().entrySet()
                .stream()
                .filter(Objects::nonNull)
                .map(entry -> new ComboItem(new LocaleString(
                        entry.getValue().getDisplayName().getLocaleValue()
                                + "(" + entry.getKey() + ")"),
                        entry.getKey())).distinct().collect(Collectors.toList());
        // The combo is looked up by key, so the control must already exist in the runtime index.
        ComboEdit comboEdit = getControl(comboNumber);
        comboEdit.setComboItems(list);
    }

    /**
     * Restores a limit-type "0" field: a fixed value selects source "4", otherwise the appointed
     * source is restored. Then "valrange_tag" loads the matching base-data records into the
     * multi-base-data "val-" + name property. A non-empty "val" is written last, so it replaces
     * the range rows when both are present.
     */
    private void setValueRangeOrVal(String name, Map<String, Object> field) {
        String number = "val-" + name;
        String valueFixed = (String) field.get("valuefixed");
        if (HRStringUtils.isNotEmpty(valueFixed)) {
            getModel().setValue("sourcecombo-" + name, "4");
            setEnableBySourceType("4", name);
            getModel().setValue("fixedval-" + name, valueFixed);
        } else {
            setAppointedSource(name, field, true);
        }
        if (HRStringUtils.isNotEmpty((String) field.get("valrange_tag"))) {
            DynamicObjectCollection collection = getModel().getEntryEntity(number);
            QFilter qFilter = QFilter.fromSerializedString((String) field.get("valrange_tag"));
            // "val-" + name must be a MulBasedataProp of the model, or the cast throws
            // ClassCastException; its base entity is where the range filter is run.
            String entityName = ((MulBasedataProp) getModel().getDataEntityType().getProperties().get(number))
                    .getBaseEntityId();
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityName)
                    .loadDynamicObjectArray(new QFilter[]{qFilter});
            // Each record becomes a row of the multi-base-data collection, with both the object
            // ("fbasedataid") and its id ("fbasedataid_id") set; rows are appended to whatever the
            // collection already holds.
            for (DynamicObject row : dynamicObjects) {
                DynamicObject dyNew = collection.addNew();
                dyNew.set("fbasedataid", row);
                dyNew.set("fbasedataid_id", row.getLong("id"));
            }
            getModel().setValue(number, collection);
        }
        if (HRStringUtils.isNotEmpty((String) field.get("val"))) {
            getModel().setValue(number, field.get("val"));
        }
    }

    /**
     * Shows the controls for one source type and mirrors each change into the descriptors' hidden
     * flags. For "3", the action carrier shows only the value and range label, and other carriers
     * also show entity source, field source and label. For "5", the action carrier shows entity
     * source, field source, label, value and range label. "4" shows only the fixed value for any
     * carrier. Any other value, including null, hides everything with the action carrier and shows
     * only the fixed value otherwise.
     */
    private void setEnableBySourceType(String sourceType, String name) {
        String entitySource = "baseentityap-" + name;
        String label = "label-" + name;
        String labelRange = "labelrange-" + name;
        String fieldSource = "combo-" + name;
        String val = "val-" + name;
        String fixedVal = "fixedval-" + name;
        String carrier = getView().getParentView().getPageCache().get("carrier");
        boolean isAction = HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode());
        if (HRStringUtils.equals(sourceType, "3")) {
            if (isAction) {
                getView().setVisible(Boolean.TRUE, val, labelRange);
                setFieldHidden(Boolean.FALSE, Arrays.asList(val, labelRange));
                getView().setVisible(Boolean.FALSE, fixedVal);
                setFieldHidden(Boolean.TRUE, Collections.singletonList(fixedVal));
                getView().setVisible(Boolean.FALSE, entitySource, label, fieldSource);
                setFieldHidden(Boolean.TRUE, Arrays.asList(entitySource, label, fieldSource));
            } else {
                getView().setVisible(Boolean.TRUE, entitySource, fieldSource, label, val, labelRange);
                setFieldHidden(Boolean.FALSE, Arrays.asList(entitySource, fieldSource, label, val, labelRange));
                getView().setVisible(Boolean.FALSE, fixedVal);
                setFieldHidden(Boolean.TRUE, Collections.singletonList(fixedVal));
            }
        } else {
            if (isAction) {
                // For the action carrier the value and range label are hidden first; source "5"
                // then shows them again along with the entity-source controls.
                getView().setVisible(Boolean.FALSE, labelRange, val);
                setFieldHidden(Boolean.TRUE, Arrays.asList(labelRange, val));
                if (HRStringUtils.equals(sourceType, "5")) {
                    getView().setVisible(Boolean.TRUE, entitySource, fieldSource, label, val, labelRange);
                    setFieldHidden(Boolean.FALSE, Arrays.asList(entitySource, fieldSource, label, val, labelRange));
                    getView().setVisible(Boolean.FALSE, fixedVal);
                    setFieldHidden(Boolean.TRUE, Collections.singletonList(fixedVal));
                } else if (HRStringUtils.equals(sourceType, "4")) {
                    getView().setVisible(Boolean.FALSE, entitySource, label, labelRange, fieldSource, val);
                    setFieldHidden(Boolean.TRUE, Arrays.asList(entitySource, label, labelRange, fieldSource, val));
                    getView().setVisible(Boolean.TRUE, fixedVal);
                    setFieldHidden(Boolean.FALSE, Collections.singletonList(fixedVal));
                } else {
                    getView().setVisible(Boolean.FALSE, entitySource, label, labelRange, fieldSource, val);
                    setFieldHidden(Boolean.TRUE, Arrays.asList(entitySource, label, labelRange, fieldSource, val));
                    getView().setVisible(Boolean.FALSE, fixedVal);
                    setFieldHidden(Boolean.TRUE, Collections.singletonList(fixedVal));
                }
            } else {
                getView().setVisible(Boolean.FALSE, entitySource, label, labelRange, fieldSource, val);
                setFieldHidden(Boolean.TRUE, Arrays.asList(entitySource, label, labelRange, fieldSource, val));
                getView().setVisible(Boolean.TRUE, fixedVal);
                setFieldHidden(Boolean.FALSE, Collections.singletonList(fixedVal));
            }
        }
    }

    /**
     * Only change type "4" shows the fixed value; every other value, including null, hides it and
     * marks it hidden.
     */
    private void setEnableByEqualsType(String chgType, String name) {
        String fixedVal = "fixedval-" + name;
        if (HRStringUtils.equals(chgType, "4")) {
            getView().setVisible(Boolean.TRUE, fixedVal);
            setFieldHidden(Boolean.FALSE, Collections.singletonList(fixedVal));
        } else {
            getView().setVisible(Boolean.FALSE, fixedVal);
            setFieldHidden(Boolean.TRUE, Collections.singletonList(fixedVal));
        }
    }

    /**
     * Sets the hidden flag on each descriptor whose key is listed and writes the whole list back
     * to the page cache, so the flag survives requests and autoMatchCallBack can skip hidden
     * entity-source controls. Descriptors changed elsewhere are not written back; only this method
     * persists changes to the cached list.
     */
    private void setFieldHidden(boolean hidden, List<String> fields) {
        List<DrawFormFieldDto> drawFormFieldDtoList = new ArrayList<>(getAllFields().values());
        drawFormFieldDtoList.stream().filter(row -> fields.contains(row.getField()))
                .forEach(row -> row.setHidden(hidden));
        getPageCache().put("allFields", SerializationUtils.toJsonString(drawFormFieldDtoList));
    }

    /**
     * On first use, copies the "allFields" JSON from the show parameter into the page cache; after
     * that, the cache, with any hidden flags set by setFieldHidden, is the source. Each call
     * parses fresh objects keyed by control key in serialised order, and a duplicate key throws
     * IllegalStateException naming the descriptor already stored.
     */
    private Map<String, DrawFormFieldDto> getAllFields() {
        String fieldList;
        if (getPageCache().get("allFields") == null) {
            fieldList = (String) getView().getFormShowParameter().getCustomParam("allFields");
            getPageCache().put("allFields", fieldList);
        } else {
            fieldList = getPageCache().get("allFields");
        }
        return ChgCommonUtils.formatAllFields(fieldList)
                .stream()
                .collect(Collectors.toMap(DrawFormFieldDto::getField, row -> row, (u, v) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", u));
                }, LinkedHashMap::new));
    }

    /**
     * Same caching as getAllFields, for the map of property name to display name written by
     * loadMetas.
     */
    private Map<String, String> getOriginFields() {
        String fieldList;
        if (getPageCache().get("originFields") == null) {
            fieldList = (String) getView().getFormShowParameter().getCustomParam("originFields");
            getPageCache().put("originFields", fieldList);
        } else {
            fieldList = getPageCache().get("originFields");
        }
        return (Map<String, String>) SerializationUtils.fromJsonString(fieldList, Map.class);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Clones the original entity type so that one dynamic property per descriptor is
        // registered on a copy, letting the model hold values for the generated control keys. A
        // failed clone is wrapped in a KDException whose error code uses this class's simple name.
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp,
                    new ErrorCode(this.getClass().getSimpleName(), exp.getMessage()));
        }
        List<DrawFormFieldDto> drawFormFields = new ArrayList<>(getAllFields().values());
        DynamicPanelUtils.registDynamicProps(newMainType, drawFormFields);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        super.onGetControl(onGetControlArgs);
        // Only keys present in the descriptor map are built here; TemplateEditUtils creates the
        // control from its descriptor.
        String key = onGetControlArgs.getKey();
        if (getAllFields().get(key) != null) {
            DrawFormFieldDto drawFormField = getAllFields().get(key);
            TemplateEditUtils.addGetControl(drawFormField, onGetControlArgs, this);
            // Base-data and multi-base-data controls are recognised by the descriptor's class
            // simple name and get this plugin as their F7 listener, so beforeF7Select applies the
            // stored value range.
            if (HRStringUtils.equals(drawFormField.getClassSimpleName(), MulBasedataProp.class.getSimpleName())) {
                MulBasedataEdit basedataEdit = (MulBasedataEdit) onGetControlArgs.getControl();
                basedataEdit.addBeforeF7SelectListener(this);
            }
            if (HRStringUtils.equals(drawFormField.getClassSimpleName(), BasedataProp.class.getSimpleName())) {
                BasedataEdit basedataEdit = (BasedataEdit) onGetControlArgs.getControl();
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Dispatches on the operation key; "match" and "batchprocess" open dialogs whose results
        // arrive in closedCallBack.
        switch (key) {
            case "cacherecall":
                cacheRecall(afterDoOperationEventArgs);
                break;
            case "save":
                save(afterDoOperationEventArgs);
                break;
            case "match":
                autoMatch();
                break;
            case "batchprocess":
                batchProcess();
                break;
            default:
                break;
        }

    }

    private void autoMatch() {
        // Opens the match dialog as a modal with the change object as "targetEntity" and this
        // form's status; its result returns under action id "autoMatch".
        String chgObject = (String) getView().getFormShowParameter().getCustomParam("chgObject");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hpfs_chgguidematch");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "autoMatch"));
        formShowParameter.setSendToClient(Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("targetEntity", chgObject);
        formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action ids must equal those given to CloseCallBack in autoMatch and batchProcess.
        String key = closedCallBackEvent.getActionId();
        Object dataReturned = closedCallBackEvent.getReturnData();
        switch (key) {
            case "autoMatch":
                autoMatchCallBack(dataReturned);
                break;
            case "batchProcess":
                batchProcessCallBack(dataReturned);
                break;
            default:
                break;
        }
    }

    /**
     * 自动匹配
     *
     * @param dataReturned 返回参数
     */
    private void autoMatchCallBack(Object dataReturned) {
        // The dialog returns the number of a source entity; an empty or null return leaves the
        // form unchanged.
        String sourceEntity = (String) dataReturned;
        if (HRStringUtils.isEmpty(sourceEntity)) {
            return;
        }
        // 来源实体的属性集合
        DataEntityPropertyCollection dataEntityPropertyCollection = new DynamicObject(
                MetadataServiceHelper.getDataEntityType(sourceEntity)).getDataEntityType().getProperties();
        Map<String, String> originFields = getOriginFields();
        Map<String, DrawFormFieldDto> allFields = getAllFields();
        Map<String, List<String>> sourceNameValue = new HashMap<>();
        // Groups source properties by localised display name, keeping every property name under it
        // in property order; properties without a display name are ignored.
        dataEntityPropertyCollection.forEach(row -> {
            if (row.getDisplayName() == null) {
                return;
            }
            String displayName = row.getDisplayName().getLocaleValue();
            sourceNameValue.computeIfAbsent(displayName, key -> new ArrayList<>())
                    .add(row.getName());
        });
        List<String> passedList = new ArrayList<>();
        List<String> failList = new ArrayList<>();
        List<String> cautionList = new ArrayList<>();
        // Only fields whose "baseentityap-" control exists and is not marked hidden take part. A
        // field whose display name has no namesake fails; two or more namesakes, for example two
        // properties both shown as "Name", give a caution and use the first; exactly one passes.
        // Passed and cautioned fields get their entity and field source through autoMatchSetValue.
        originFields.forEach((field, name) -> {
            String baseEntityAp = "baseentityap-" + field;
            if (allFields.get(baseEntityAp) == null || allFields.get(baseEntityAp).isHidden()) {
                return;
            }
            List<String> sourceFieldList = sourceNameValue.get(name);
            // 目标实体中没找到匹配的字段
            if (CollectionUtils.isEmpty(sourceFieldList)) {
                failList.add(field);
            } else if (sourceFieldList.size() != 1) {
                cautionList.add(field);
                autoMatchSetValue(field, sourceEntity, sourceFieldList.get(0));
            } else {
                passedList.add(field);
                autoMatchSetValue(field, sourceEntity, sourceFieldList.get(0));
            }
        });
        // 匹配成功
        reload(passedList, "kdfont kdfont-gouxuan", "");
        // 匹配失败
        reload(failList, "kdfont kdfont-jianchabutongguo", ResManager.loadKDString("匹配失败，未找到目标字段。",
                "ChgGuideFieldEditPlugin_0", "hr-hpfs-formplugin"));
        // 注意
        reload(cautionList, "kdfont kdfont-zhuangtai_jingshi", ResManager.loadKDString("匹配到多个字段。",
                "ChgGuideFieldEditPlugin_1", "hr-hpfs-formplugin"));
    }

    /**
     * Replaces each listed field's match icon with one using the given font class, attaches a
     * plain text tooltip only when the text is non-empty, pushes the metadata to the client and
     * makes the icon visible.
     */
    private void reload(List<String> list, String fontClass, String tipText) {
        list.forEach(row -> {
            VectorAp vectorAp = getVectorAp(row, fontClass);
            Tips tips = new Tips();
            tips.setContent(new LocaleString(tipText));
            tips.setType("text");
            tips.setShowIcon(false);
            if (HRStringUtils.isNotEmpty(tipText)) {
                vectorAp.setCtlTips(tips);
            }
            getView().updateControlMetadata("matchicon-" + row, vectorAp.createControl());
            getView().setVisible(Boolean.TRUE, "matchicon-" + row);
        });
    }

    /**
     * Reuses setAppointedSource with a map holding only the entity and field source, so the source
     * becomes "3", or "5" with the action carrier, and the field-source combo is filled.
     */
    private void autoMatchSetValue(String field, String entitySource, String fieldSource) {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("entitysource", entitySource);
        fieldMap.put("fieldsource", fieldSource);
        setAppointedSource(field, fieldMap, true);
    }

    private void batchProcess() {
        // Opens the batch dialog as a modal, passing the origin field map as "targetFields"; its
        // result returns under action id "batchProcess".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hpfs_chgguidebatchprocess");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchProcess"));
        formShowParameter.setSendToClient(Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("targetFields", getOriginFields());
        formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        getView().showForm(formShowParameter);
    }

    private void batchProcessCallBack(Object dataReturned) {
        if (dataReturned == null) {
            return;
        }
        // The dialog returns comma-separated field names, used exactly as split without trimming;
        // for "a,b" the controls "sourcecombo-a" and "sourcecombo-b" are reset to "3" where they
        // exist.
        String[] fieldNames = ((String) dataReturned).split(",");
        Map<String, DrawFormFieldDto> allFields = getAllFields();
        for (String field : fieldNames) {
            String sourceCombo = "sourcecombo-" + field;
            if (allFields.get(sourceCombo) != null) {
                getModel().setValue(sourceCombo, "3");
                setEnableBySourceType("3", field);
            }
        }
    }

    private void save(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        LOGGER.info("ChgGuideFieldEditPlugin#save begin");
        // On failure the parent view's sendFormAction is called with this view; a successful save
        // only logs.
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (!result.isSuccess()) {
            LOGGER.info("ChgGuideFieldEditPlugin#save fail");
            getView().getParentView().sendFormAction(getView());
        }
        LOGGER.info("ChgGuideFieldEditPlugin#save end");
    }

    /**
     * 缓存返回
     */
    private void cacheRecall(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Collects every row into "fieldCache" and closes the form. A failed operation is reported
        // through the parent view and the form stays open.
        LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall begin");
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (!result.isSuccess()) {
            LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall getOperatrionResult fail");
            getView().getParentView().sendFormAction(getView());
            getView().getParentView().showOperationResult(result);
            return;
        }
        // 保存操作--保存校验-调用接口时检查页面元素缓存
        LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall getOperatrionResult success");
        // When the parent cache holds "save" and "params" carries a non-empty "mustInputError",
        // the result is marked failed, the message is shown in the parent and the form stays open.
        if (getView().getParentView().getPageCache().get("save") != null) {
            LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall get save cache is not null");
            Map<String, Object> customParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("params");
            if ((customParam.get("mustInputError") != null) && (HRStringUtils.isNotEmpty((String) customParam.get("mustInputError")))) {
                LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall mustInputError");
                result.setSuccess(false);
                getView().getParentView().showErrorNotification((String) customParam.get("mustInputError"));
                getView().getParentView().sendFormAction(getView());
                return;
            }
        }
        LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall deal cacheRecall");
        Map<String, String> originFields = getOriginFields();
        Map<String, Map<String, Object>> fieldsMap = new HashMap<>(16);
        Map<String, Object> map = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("params");
        List<Map<String, Object>> tacticConfig = (List<Map<String, Object>>) map.get("tacticConfig");
        Map<String, Map<String, Object>> tacticFieldMap = tacticConfig.stream()
                .collect(Collectors
                        .toMap(row -> (String) row.get("chgfile"), row -> row));
        // Each origin field is encoded by its configured limit type; fields absent from the
        // configuration, and those with limit type "", use the appointed-source format. A field
        // whose encoder produces nothing gets no entry.
        originFields.keySet().forEach(field -> {
            Map<String, Object> fieldMap = tacticFieldMap.get(field);
            if (fieldMap == null) {
                formatAppointedFieldMap(fieldsMap, field);
                return;
            }
            String limitType = (String) fieldMap.get("limittype");
            switch (limitType) {
                case "":
                    formatAppointedFieldMap(fieldsMap, field);
                    break;
                case "0":
                    formatFixedValFieldMap(fieldsMap, field, fieldMap);
                    break;
                case "1":
                    formatChgTypeFieldMap(fieldsMap, field);
                    break;
                default:
                    break;
            }
        });
        // beforeClosed returns this key to the parent; if the form closes without reaching here,
        // the key is unset and the parent receives null.
        getPageCache().put("fieldCache", SerializationUtils.toJsonString(fieldsMap));
        LOGGER.info("ChgGuideFieldEditPlugin#cacheRecall will close");
        getView().close();
    }

    /**
     * 指定来源 (格式化字段缓存)
     *
     * @param fieldsMap map
     * @param name      name
     * @return res
     */
    private Map<String, Object> formatAppointedFieldMap(Map<String, Map<String, Object>> fieldsMap, String name) {
        // Encodes one field from its source combo. If both an entity and a field source are set,
        // any source other than "4", except "3" under the action carrier, gives an entry whose
        // "entitysource" is the entity number. Source "4" gives an entry with the fixed value. "3"
        // under the action carrier gives a bare entry. Any other case gives an immutable empty map
        // and no entry.
        String carrier = getView().getParentView().getPageCache().get("carrier");
        Map<String, Object> tacticMap = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache()
                .get("tacticMap"), Map.class);
        String sourceValue = (String) getModel().getValue("sourcecombo-" + name);
        if (HRStringUtils.isEmpty(sourceValue)) {
            return Collections.emptyMap();
        }
        String entitySource = "baseentityap-" + name;
        String fieldSource = "combo-" + name;
        DynamicObject entitySourceDyn = (DynamicObject) getModel().getValue(entitySource);
        String fieldSourceValue = (String) getModel().getValue(fieldSource);
        if (entitySourceDyn != null && HRStringUtils.isNotEmpty(fieldSourceValue) && !"4".equals(sourceValue)
                && (!HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode()) || !"3".equals(sourceValue))) {
            Map<String, Object> map = formatFieldMap(
                    name, "", "", "", entitySourceDyn.getString("number"), fieldSourceValue);
            map.put("chgtactic", tacticMap);
            // The same map object is stored and returned, so the later puts in
            // formatFixedValFieldMap also change the stored entry.
            fieldsMap.put(name, map);
            return map;
        } else if ("4".equals(sourceValue)) {
            Map<String, Object> map = formatFieldMap(
                    name, "", "", "", "", "");
            String valFixedName = "fixedval-" + name;
            Object fixedVal = getModel().getValue(valFixedName);
            if (fixedVal instanceof DynamicObject) {
                // A base-data fixed value is stored as its id in string form, such as "42" for a
                // record with id 42; other values are stored as they are.
                map.put("valuefixed", ((DynamicObject) fixedVal).getLong("id") + "");
            } else {
                map.put("valuefixed", fixedVal);
            }
            map.put("chgtactic", tacticMap);
            fieldsMap.put(name, map);
            return map;
        } else if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode()) && "3".equals(sourceValue)) {
            Map<String, Object> map = formatFieldMap(name, "");
            fieldsMap.put(name, map);
            return map;
        }
        return Collections.emptyMap();
    }

    /**
     * Encodes a limit-type "1" field from "chgcombo" + name. Change type "4" adds the fixed value,
     * as an id string when it is a record; any other type, including none, stores just the type.
     * These entries carry no "chgtactic".
     */
    private void formatChgTypeFieldMap(Map<String, Map<String, Object>> fieldsMap, String name) {
        String chgTypeName = "chgcombo" + name;
        Object chgType = getModel().getValue(chgTypeName);
        if ("4".equals(chgType)) {
            Map<String, Object> map = formatFieldMap(
                    name, "1", chgType, "", "", "");
            String valFixedName = "fixedval-" + name;
            Object fixedVal = getModel().getValue(valFixedName);
            if (fixedVal instanceof DynamicObject) {
                map.put("valuefixed", ((DynamicObject) fixedVal).getLong("id") + "");
            } else {
                map.put("valuefixed", fixedVal);
            }
            fieldsMap.put(name, map);
        } else {
            fieldsMap.put(name, formatFieldMap(
                    name, "1", chgType, "", "", ""));
        }
    }

    /**
     * Encodes a limit-type "0" field. Source "3", or "5" with the action carrier, starts from the
     * appointed-source entry, switches it to limit type "0" and adds the value, the range and the
     * configured tactic. Source "4" stores the configured "val" and the fixed value. Anything else
     * stores a bare entry only for the action carrier.
     */
    private void formatFixedValFieldMap(Map<String, Map<String, Object>> fieldsMap, String name, Map<String, Object> field) {
        String sourceTypeName = "sourcecombo-" + name;
        String sourceType = (String) getModel().getValue(sourceTypeName);
        String val = (String) field.get("val");
        String valRange = (String) field.get("valrange_tag");
        String carrier = getView().getParentView().getPageCache().get("carrier");
        if (HRStringUtils.equals(sourceType, "3")
                || (HRStringUtils.equals(sourceType, "5") && HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode()))) {
            Map<String, Object> map = formatAppointedFieldMap(fieldsMap, name);
            // An empty map here is the immutable empty map, so it must not be written to; the
            // field then gets no entry.
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
            map.put("limittype", "0");
            String valName = "val-" + name;
            if (HRStringUtils.isNotEmpty(val)) {
                // The value is read back from the form, but only when the configuration itself had
                // a "val".
                map.put("val", getModel().getValue(valName));
            }
            if (HRStringUtils.isNotEmpty(valRange)) {
                // The range is rebuilt from the records now selected in "val-" + name: rows with
                // ids 11 and 12 give the filter "id" in [11, 12], stored in serialised form.
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) getModel()
                        .getValue(valName);
                List<Long> ids = collection.stream()
                        .map(row -> row.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "in", ids);
                map.put("valrange_tag", qFilter.toSerializedString());
            }
            map.put("chgtactic", field.get("chgtactic"));
        } else if (HRStringUtils.equals(sourceType, "4")) {
            Map<String, Object> map = formatFieldMap(
                    name, "0", "", "", "", "");
            // Unlike the "3" branch, "val" is copied from the configuration, not from the form.
            map.put("val", field.get("val"));
            String valFixedName = "fixedval-" + name;
            Object fixedVal = getModel().getValue(valFixedName);
            if (fixedVal instanceof DynamicObject) {
                map.put("valuefixed", ((DynamicObject) fixedVal).getLong("id") + "");
            } else {
                map.put("valuefixed", fixedVal);
            }
            map.put("chgtactic", field.get("chgtactic"));
            fieldsMap.put(name, map);
        } else {
            if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())) {
                fieldsMap.put(name, formatFieldMap(name, ""));
            }
        }
    }

    /**
     * 格式化字段缓存
     *
     * @param field 字段信息
     * @param limitType 限制类型
     */
    private Map<String, Object> formatFieldMap(String field, String limitType) {
        // Shorthand for an entry with only the field and limit type set and every other key empty.
        return formatFieldMap(field, limitType, "", "", "", "");
    }

    private Map<String, Object> formatFieldMap(String field, String limitType, Object chgType, Object val, String entityAppointed, String fieldAppointed) {
        // Every entry carries these six keys; callers add "valuefixed" and "chgtactic" where
        // needed, and initValueByCache reads them back.
        Map<String, Object> map = new HashMap<>();
        map.put("chgfile", field);
        map.put("limittype", limitType);
        map.put("chgtype", chgType);
        map.put("val", val);
        map.put("entitysource", entityAppointed);
        map.put("fieldsource", fieldAppointed);
        return map;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        // Detects the control type by substring, since replacing text that is present shortens the
        // name. Changing "baseentityap-abc" fills the items of "combo-abc" from the new entity;
        // clearing it leaves the old items.
        if (field.replace("baseentityap", "").length() != field.length()) {
            DynamicObject dataNew = (DynamicObject) e.getChangeSet()[0].getNewValue();
            getModel().setValue(field, dataNew);
            if (dataNew != null) {
                // The new record's "id" is passed as the entity source to setFieldListByEntity.
                setFieldListByEntity(dataNew.getString("id"), field.replace("baseentityap", "combo"));
            }
        }
        if (field.replace("sourcecombo-", "").length() != field.length()) {
            // Changing "sourcecombo-abc" to "4" shows only "fixedval-abc"; only the first entry of
            // the change set is used.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            setEnableBySourceType(newValue, field.replace("sourcecombo-", ""));
        }
        // "chgcombo" keys have no hyphen, so "chgcomboabc" yields the field name "abc".
        if (field.replace("chgcombo", "").length() != field.length()) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            setEnableByEqualsType(newValue, field.replace("chgcombo", ""));
        }
        // updateCache runs after every property change, including ones not handled above.
        getModel().updateCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns the "fieldCache" JSON built by cacheRecall, or null if it was never built.
        getView().returnDataToParent(getPageCache().get("fieldCache"));
    }
}
