/*
 * Builds a left-hand list of change tactics in two groups, those for before the change action and
 * those for after it, and opens a child form for the selected tactic in the "fieldflex" container.
 * The child form's edits are gathered per tactic in the page cache. On save, those edits are
 * written as the guide base, change action, change rule and rule configuration records.
 * loadCustomControlMetas draws the labels and leaves firstInitLeft, fieldsStatus and allFields in
 * the show parameters. The data-load handlers then cache the tactic data and click the first
 * label, and each click swaps the highlight and reopens the child form. The save operation asks
 * the child form for its data, and the save runs in closedCallBack. Shared state sits in page
 * cache keys such as currLabelLeftTree, childPageId, tacticMaps, allTacticConfig, ruleConfigMap,
 * fileTacticValueMap, fieldsMap and save.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.domain.repository.perchg.ChgRuleConfigRepository;
import kd.hr.hpfs.common.constants.ChgConstants;
import kd.hr.hpfs.common.constants.ChgGuideConstants;
import kd.hr.hpfs.common.constants.ChgRuleConstants;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.hr.hpfs.common.enums.ChgTacticApplicableStageEnum;
import kd.hr.hpfs.formplugin.model.DrawFormFieldDto;
import kd.hr.hpfs.formplugin.service.ChgNameValidateService;
import kd.hr.hpfs.formplugin.util.ChgCommonUtils;
import kd.hr.hpfs.formplugin.util.PageDrawerUtils;
import kd.hr.hpfs.formplugin.util.TemplateEditUtils;

/**
 * The platform calls these handlers in a fixed order. loadCustomControlMetas runs while the form
 * is built, then afterLoadData or afterCreateNewData runs, and then click, afterDoOperation and
 * closedCallBack run as the user acts. Later steps read custom parameters and cache keys that
 * earlier steps wrote, so none can run alone.
 */
public class ChgGuideLeftTreeEditPlugin extends HRDataBaseEdit implements ChgConstants,ChgStrategyConstants,ChgRuleConstants,ChgGuideConstants {

    private static final Log LOGGER = LogFactory.getLog(ChgGuideLeftTreeEditPlugin.class);

    /**
     * These keys are copied as-is from each plugin row map into a new plugin entry row in
     * formatPluginCollection. In add status, "id" is then cleared to null.
     */
    static final String[] basicFieldArr = new String[] {"ispreset", "isinterrupted", "seq", "id"};

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        // The "params" custom parameter must be present and hold "tacticMaps". Its keys are the
        // lowercase left-tree keys ("left_tactic_" + tactic number), because click and
        // saveRuleConfig look entries up by those keys.
        Map<String,Object> map = (Map<String, Object>) formShowParameter.getCustomParam("params");
        Map<String, Map<String, Object>> tacticMaps = (Map<String, Map<String, Object>>) map.get("tacticMaps");
        // 分组并排序
        List<Map<String,Object>> tabListBefore = new ArrayList<>();
        List<Map<String,Object>> tabListAfter = new ArrayList<>();
        // A tactic goes to the before group only when its applicablestage equals the before code.
        // Every other value, including a missing stage, puts it in the after group.
        tacticMaps.forEach((k,v)->{
            String applicableStage = (String) v.get("applicablestage");
            if(HRStringUtils.equals(applicableStage, ChgTacticApplicableStageEnum.APPLICABLE_STAGE_BEFORE.getCode())) {
                tabListBefore.add(v);
            } else {
                tabListAfter.add(v);
            }
        });
        // The index is turned into a string before parsing, so it may be stored as a number or as
        // text. For example, indexes "3" and 1 sort as 1, 3. A missing index becomes "null" and
        // throws NumberFormatException.
        tabListBefore.sort(Comparator.comparingInt(row->Integer.parseInt(row.get("index") + "")));
        tabListAfter.sort(Comparator.comparingInt(row->Integer.parseInt(row.get("index") + "")));

        Map<String,DrawFormFieldDto> allFields = new HashMap<>(16);
        Set<String> set = new HashSet<>();
        // 更改动作前
        if(!CollectionUtils.isEmpty(tabListBefore)) {
            e.getItems().add(formatLeftOldTabMap(tabListBefore, allFields));
            set.add("before");
            // The first label clicked on load is the first tactic of the before group. For
            // example, number "T01" gives "left_tactic_t01". The after group supplies it only when
            // the before group is empty.
            String firstInitLeft = ("left_tactic_" + tabListBefore.get(0).get("number")).toLowerCase(Locale.ROOT);
            formShowParameter.getCustomParams().put("firstInitLeft", firstInitLeft);
        }
        // 更改动作后
        if(!CollectionUtils.isEmpty(tabListAfter)) {
            e.getItems().add(formatLeftNewTabMap(tabListAfter, allFields));
            set.add("after");
            // This reads back the parameter just set above, so the before group's first tactic
            // takes priority over the after group's.
            if(formShowParameter.getCustomParam("firstInitLeft") == null) {
                String firstInitLeft = ("left_tactic_" + tabListAfter.get(0).get("number")).toLowerCase(Locale.ROOT);
                formShowParameter.getCustomParams().put("firstInitLeft", firstInitLeft);
            }
        }
        // fieldsStatus records which groups were drawn, so cacheTacticConfigs can hide the title
        // label of a group that has no tactics.
        formShowParameter.getCustomParams().put("fieldsStatus", set);
        // Only the DTO values are serialized. getAllFields rebuilds the key of each entry from the
        // DTO's field.
        formShowParameter.getCustomParams().put("allFields", SerializationUtils.toJsonString(allFields.values()));
    }

    /**
     * 生成标签页
     * @param tabList 标签页
     * @param allFields all字段
     * @return 标签页加载内容
     */
    private Map<String, Object> formatLeftOldTabMap(List<Map<String, Object>> tabList,
        Map<String, DrawFormFieldDto> allFields) {
        return PageDrawerUtils.formatLoadMap("oldtacticflex", drawLeftTree(tabList, allFields));
    }

    /**
     * Wraps the after-stage column in the load map for the "newtacticflex" container, in the same
     * way the before-stage column goes into "oldtacticflex".
     */
    private Map<String, Object> formatLeftNewTabMap(List<Map<String, Object>> tabList,
        Map<String, DrawFormFieldDto> allFields) {
        return PageDrawerUtils.formatLoadMap("newtacticflex", drawLeftTree(tabList, allFields));
    }

    /**
     * Builds a vertical, non-wrapping column that holds one unselected tactic panel per entry, in
     * list order. Each tactic's label is registered in allFields along the way.
     */
    private FlexPanelAp drawLeftTree(List<Map<String, Object>> tabList, Map<String, DrawFormFieldDto> allFields) {
        FlexPanelAp tacticGroupAp = new HRFlexPanelAp.Builder("strategytacticap")
                .setAlignItems("stretch").setJustifyContent("flex-start").setDirection("column").setWrap(false)
                .setName("strategytacticap").build();
        for(Map<String,Object> tacticMap: tabList) {
            String tacticNumber = (String)tacticMap.get("number");
            // The name is a per-language map, and PageDrawerUtils picks the value for the current
            // language.
            String tacticName = PageDrawerUtils.getNameLocalValue((Map<String, String>)tacticMap.get("name"));
            FlexPanelAp tacticAp = drawLeftUnselectedSingle(tacticNumber, tacticName, allFields);
            tacticGroupAp.getItems().add(tacticAp);
        }
        return tacticGroupAp;
    }

    /**
     * Registers a Label DTO the first time a key is seen. If two tactics share a number, the first
     * tactic's name is kept, and each still gets a panel.
     */
    private FlexPanelAp drawLeftUnselectedSingle(String tacticNumber, String tacticName, Map<String, DrawFormFieldDto> allFields) {
        String number = ("left_tactic_" + tacticNumber).toLowerCase(Locale.ROOT);
        if(allFields.get(number) == null) {
            DrawFormFieldDto label = new DrawFormFieldDto().setField(number).setName(tacticName)
                    .setClassSimpleName(Label.class.getSimpleName());
            allFields.put(number, label);
        }
        return drawLeftSingle(tacticNumber, tacticName, "white", "#333333", "");
    }

    /**
     * Overload without registration, used by click to redraw a label whose DTO already exists in
     * allFields.
     */
    private FlexPanelAp drawLeftUnselectedSingle(String tacticNumber, String tacticName) {
        return drawLeftSingle(tacticNumber, tacticName, "white", "#333333", "");
    }

    /**
     * Selected style: a tinted theme background, theme-coloured text and a 2px solid
     * theme-coloured left border. The unselected style has a white background, dark text and no
     * border.
     */
    private FlexPanelAp drawLeftSelectedSingle(String tacticNumber, String tacticName) {
        return drawLeftSingle(tacticNumber, tacticName, "themeColor|10", "themeColor", "2px_solid_themeColor");
    }

    /**
     * The panel and its clickable label share the same lowercase key. click receives that key from
     * the label, and updateControlMetadata replaces the whole panel under it, so a restyle swaps
     * both the background and the text colour.
     */
    private FlexPanelAp drawLeftSingle(String tacticNumber, String tacticName, String backColor, String fontColor, String leftBorder) {
        String number = ("left_tactic_" + tacticNumber).toLowerCase(Locale.ROOT);
        // 方案容器
        FlexPanelAp tacticAp = new HRFlexPanelAp.Builder(number).setName(tacticName)
                .setBackColor(backColor).setBorderLeft(leftBorder).setShrink(0).setGrow(0)
                .setAlignItems("stretch").setJustifyContent("flex-start").setDirection("column").setWrap(false).build();
        // 方案名
        LabelAp lblRelatePageAp = new HRLabelAp.Builder(number).setId(number).setName(tacticName).setFontSize(14).setClickable(true)
                .setForeColor(fontColor).setMarginLeft("32px").setMarginTop("14px").setMarginBottom("13px").build();
        tacticAp.getItems().add(lblRelatePageAp);
        return tacticAp;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only labels whose key starts with "left_tactic_" are handled. Clicks on other controls
        // stop after the base handler.
        String key = ((Control) evt.getSource()).getKey();
        if(key.startsWith("left_tactic_")) {
            // A key that was never registered by drawLeftUnselectedSingle is ignored.
            DrawFormFieldDto drawFormFieldDto = getAllFields().get(key);
            if (drawFormFieldDto == null) {
                return;
            }
            // On the first click, the programmatic one from cacheTacticConfigs, no tactic is
            // selected yet. In that case no child form is asked for data and no label is restyled.
            String currLabelLeftTree = getPageCache().get("currLabelLeftTree");
            if(HRStringUtils.isNotEmpty(currLabelLeftTree)) {
                // Clicking the tactic that is already selected neither redraws it nor reopens its
                // child form.
                if(HRStringUtils.equals(currLabelLeftTree, drawFormFieldDto.getField())) {
                    return;
                }
                // Before switching labels, the child page pushes its current input into this
                // page's cache through cacherecall, which ends in closedCallBack. If that fails,
                // the pending save flag is cleared; if it fails or throws, the selection stays.
                try {
                    //页面点击失去焦点，触发 cacherecall 操作将页面显示数据加载到缓存中
                    OperationResult result = getView().getView(getPageCache().get("childPageId")).invokeOperation("cacherecall");
                    if (!result.isSuccess()) {
                        getPageCache().remove("save");
                        return;
                    }
                } catch (Exception e) {
                    String warnInfo = ResManager.loadKDString("页面点击频率过快，请等待页面加载完成再进行操作。", "ChgGuideLeftTreeEditPlugin_1", "hr-hpfs-formplugin");
                    getView().showTipNotification(warnInfo);
                    return;
                }
                // 上个
                DrawFormFieldDto currBefore = getAllFields().get(currLabelLeftTree);
                FlexPanelAp tacticUnselectedAp = drawLeftUnselectedSingle(currBefore.getField().replace("left_tactic_", ""), currBefore.getName());
                getView().updateControlMetadata(tacticUnselectedAp.getKey(), tacticUnselectedAp.createControl());
            }

            // This is updated only after cacherecall has returned, so the data the previous child
            // form sends back is filed under the previous tactic in closedCallBack. showFieldFlex
            // below reads the new value to choose its configuration.
            getPageCache().put("currLabelLeftTree", drawFormFieldDto.getField());
            // 当前
            FlexPanelAp tacticAp = drawLeftSelectedSingle(drawFormFieldDto.getField().replace("left_tactic_", ""), drawFormFieldDto.getName());
            getView().updateControlMetadata(tacticAp.getKey(), tacticAp.createControl());

            // tacticMaps is the JSON cached by cacheTacticConfigs. The selected tactic's map is
            // passed to the child form as "tacticMap".
            Map<String,Map<String,Object>> tacticMaps = (Map<String,Map<String,Object>>)SerializationUtils.fromJsonString(getPageCache().get("tacticMaps"), Map.class);
            showFieldFlex(tacticMaps.get(drawFormFieldDto.getField()));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loading an existing guide and creating a new one share the same cache setup.
        cacheTacticConfigs();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        cacheTacticConfigs();
    }

    /**
     * This needs fieldsStatus and firstInitLeft from loadCustomControlMetas. It hides empty
     * groups, caches tactic data for later clicks and saves, and then clicks the first label,
     * which opens the first child form.
     */
    private void cacheTacticConfigs() {
        Set<String> fieldsStatus = (Set<String>)getView().getFormShowParameter().getCustomParam("fieldsStatus");
        if(!fieldsStatus.contains("before")) {
            getView().setVisible(Boolean.FALSE, "labelapold");
        }
        if(!fieldsStatus.contains("after")) {
            getView().setVisible(Boolean.FALSE, "labelapnew");
        }

        Map<String,Object> params = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("params");
        // 基本信息：规则方案和数据配置映射
        List<List<Map<String,Object>>> strategyTactics = (List<List<Map<String,Object>>>)params.get("strategyTactics");
        getPageCache().put("tacticMaps", SerializationUtils.toJsonString(params.get("tacticMaps")));
        // Each inner list holds one tactic's configuration rows and must be non-empty, because the
        // key comes from its first row's chgtactic number. Collectors.toMap throws
        // IllegalStateException when two lists give the same key.
        Map<String, List<Map<String, Object>>> tacticConfigMap = strategyTactics.stream().collect(
                Collectors.toMap(tactic -> ("left_tactic_" +((Map<String,Object>)tactic.get(0).get("chgtactic")).get("number")).toLowerCase(Locale.ROOT), tactic->tactic));
        getPageCache().put("allTacticConfig", SerializationUtils.toJsonString(tacticConfigMap));
        // 已经保存过的规则配置
        List<Map<String,Object>> ruleConfigList = (List<Map<String,Object>>)params.get("ruleConfigs");
        // Without saved rule configurations, ruleConfigMap and fileTacticValueMap are not cached,
        // and only the first label is clicked.
        if(ruleConfigList == null) {
            Label label = getControl((String)getView().getFormShowParameter().getCustomParam("firstInitLeft"));
            label.click();
            return;
        }
        // Gives each tactic key the list of its saved configuration rows. For example, two saved
        // rows for tactic "T01" both land under "left_tactic_t01".
        Map<String,List<Map<String,Object>>> ruleConfigMap = ruleConfigList.stream()
                // 跳过变更方案为空的规则配置
                .filter(tactic -> tactic.get("chgtactic") != null)
                .collect(Collectors.groupingBy(tactic->("left_tactic_" +((Map<String,Object>)tactic.get("chgtactic")).get("number")).toLowerCase(Locale.ROOT)));
        // 已经有数据映射的，也需要往缓存中添加
        Map<String,Map<String,Map<String,String>>> extraTacticMapping = (Map<String,Map<String,Map<String,String>>>)params.get("extraTacticMapping");
        // The existing data mappings are cached without change, keyed as in params, for
        // showFieldFlex to pass on as "fileTacticValue".
        getPageCache().put("fileTacticValueMap", SerializationUtils.toJsonString(extraTacticMapping));
        getPageCache().put("ruleConfigMap", SerializationUtils.toJsonString(ruleConfigMap));
        Label label = getControl((String)getView().getFormShowParameter().getCustomParam("firstInitLeft"));
        label.click();
    }

    /**
     * Flattens mapping documents into target entity number → list of field maps. Each field map
     * has limittype "" and records its source entity and field. For example, target "a", source
     * "b" and field pair x←y give {"a":[{chgfile:x, limittype:"", entitysource:b,
     * fieldsource:y}]}.
     */
    private Map<String,List<Map<String,Object>>> formatMapping(List<DynamicObject> dynList) {
        Map<String,List<Map<String,Object>>> dynMap = new HashMap<>(16);
        for(DynamicObject dyn : dynList) {
            DynamicObjectCollection tableMapping = dyn.getDynamicObjectCollection("entryentity");
            // 基础信息
            for(DynamicObject mappedTable : tableMapping) {
                // The dotted paths read the number of the referenced entity on each mapping row.
                String targetTable = mappedTable.getString("targetentity.number");
                String sourceTable = mappedTable.getString("sourceentity.number");
                DynamicObjectCollection fieldMapping = mappedTable.getDynamicObjectCollection("subentryentity");
                // 字段
                for(DynamicObject mappedField : fieldMapping) {
                    String targetField = mappedField.getString("targetfield");
                    String sourceField = mappedField.getString("sourcefield");
                    Map<String,Object> field = new HashMap<>();
                    field.put("chgfile", targetField);
                    field.put("limittype", "");
                    field.put("entitysource", sourceTable);
                    field.put("fieldsource", sourceField);
                    dynMap.computeIfAbsent(targetTable, key->new ArrayList<>()).add(field);
                }
            }
        }
        return dynMap;
    }

    /**
     * Opens the "hpfs_chgguidefield" form inside the "fieldflex" container with the same status as
     * this form. Its close callback "config" is routed back to closedCallBack.
     */
    private void showFieldFlex(Map<String,Object> tacticMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("fieldflex");
        formShowParameter.setFormId("hpfs_chgguidefield");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "config"));
        formShowParameter.setStatus(getView().getFormShowParameter().getStatus());

        Map<String,List<Map<String,Object>>> allTacticConfig = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(getPageCache().get("allTacticConfig"), Map.class);
        String currLabelLeftTree = getPageCache().get("currLabelLeftTree");
        // currLabelLeftTree must already point at the new tactic. A tactic with no configuration
        // rows gets an empty list, not null.
        List<Map<String,Object>> tacticConfig = allTacticConfig.get(currLabelLeftTree);

        Map<String,Object> paramMap = new HashMap<>(16);
        paramMap.put("tacticConfig", tacticConfig == null ? Collections.emptyList() : tacticConfig);
        paramMap.put("tacticMap", tacticMap);

        // chgRuleId and carrier come from the parent view and are copied into this page's cache,
        // so that later reads here find them.
        String chgRuleId = getView().getParentView().getPageCache().get("chgRuleId");
        // 由于弹出的是其子页面，给子页面的缓存一次赋值
        getPageCache().put("chgRuleId", chgRuleId);
        getPageCache().put("carrier", getView().getParentView().getPageCache().get("carrier"));

        paramMap.put("carrier", getPageCache().get("carrier"));

        // Lists the names of other tactics whose required fields are still unconfigured, or gives
        // "" when there are none. The child form receives the list as "mustInputError".
        String mustInputError = validateMustInput();
        paramMap.put("mustInputError", mustInputError);

        // Saved values are passed only in edit status, or in add status once the parent has a rule
        // id. A fresh guide without a rule id gets none.
        if(!isAddStatus() || HRStringUtils.isNotEmpty(chgRuleId)) {
            // 映射缓存：数据映射
            Map<String,List<Map<String,Object>>> ruleConfigMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(getPageCache().get("ruleConfigMap"), Map.class);
            List<Map<String,Object>> tacticConfigValue = ruleConfigMap.get(currLabelLeftTree);
            paramMap.put("tacticConfigValue", tacticConfigValue);
            // 数据配置已有缓存：文件方案的字段映射
            Map<String,Map<String,Map<String,String>>> fileTacticValueMap = (Map<String,Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(getPageCache().get("fileTacticValueMap"), Map.class);
            Map<String,Map<String,String>> fileTacticValue = fileTacticValueMap.get(currLabelLeftTree);
            paramMap.put("fileTacticValue", fileTacticValue == null ? Collections.emptyMap() : fileTacticValue);
        }

        // 已经配置过的字段
        String fieldsValueCache = getPageCache().get("fieldsMap");
        if(fieldsValueCache != null) {
            Map<String,Map<String,Map<String,Object>>> fieldsMap = (Map<String,Map<String,Map<String,Object>>>)SerializationUtils.fromJsonString(fieldsValueCache, Map.class);
            Map<String,Map<String,Object>> tacticFieldsMap = fieldsMap.get(currLabelLeftTree);
            if(tacticFieldsMap != null) {
                paramMap.put("fieldsValueCache", tacticFieldsMap);
            }
        }
        // 参数下传
        formShowParameter.setCustomParam("params", paramMap);
        getView().showForm(formShowParameter);
        // Recorded after showForm so that click and afterDoOperation can reach the child form now
        // open and invoke cacherecall. Each call replaces the previous id.
        getPageCache().put("childPageId", formShowParameter.getPageId());
    }

    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        super.onGetControl(onGetControlArgs);
        String key = onGetControlArgs.getKey();
        // The tactic labels are drawn at run time, so for a key registered in allFields the event
        // is passed to TemplateEditUtils.addGetControl together with that key's DTO.
        if(getAllFields().get(key) != null) {
            TemplateEditUtils.addGetControl(getAllFields().get(key), onGetControlArgs, this);
        }
    }

    /**
     * The first call copies the JSON from the show parameter into the page cache. Every call then
     * deserializes it again and rebuilds the map. Keys are unique because drawLeftUnselectedSingle
     * registers each key once.
     */
    private Map<String,DrawFormFieldDto> getAllFields() {
        String fieldList;
        if(getPageCache().get("allFields") == null) {
            fieldList = (String)getView().getFormShowParameter().getCustomParam("allFields");
            getPageCache().put("allFields", fieldList);
        } else {
            fieldList = getPageCache().get("allFields");
        }
        return ChgCommonUtils.formatAllFields(fieldList).stream().collect(
                Collectors.toMap(DrawFormFieldDto::getField, row->row));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only the "save" operation is handled here.
        if(HRStringUtils.equals(key, "save")) {
            LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation begin save");
            // The "save" flag tells closedCallBack that the data coming back from cacherecall
            // should be saved and not only cached. Saving is done there, while cacherecall runs; a
            // failed save leaves the flag set, so this operation fails too.
            getPageCache().put("save", "1");
            // When no tactic has been selected, no child form exists to ask for data. The save
            // runs directly, its boolean becomes the operation result, and the flag is cleared in
            // both cases.
            if (getPageCache().get("currLabelLeftTree") == null) {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation currLabelLeftTree cacge isEmpty");
                boolean success = saveData();
                afterDoOperationEventArgs.getOperationResult().setSuccess(success);
                getPageCache().remove("save");
                return;
            }
            //页面点击失去焦点，触发 cacherecall 操作将页面显示数据加载到缓存中
            OperationResult result;
            try {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation invoker cacherecall");
                result = getView().getView(getPageCache().get("childPageId")).invokeOperation("cacherecall");
            } catch (Exception ex) {
                LOGGER.warn("ChgGuideLeftTreeEditPlugin#afterDoOperation save error", ex);
                getPageCache().remove("save");
                String warnInfo = ResManager.loadKDString("页面点击频率过快，请等待页面加载完成再进行操作。", "ChgGuideLeftTreeEditPlugin_1", "hr-hpfs-formplugin");
                afterDoOperationEventArgs.getOperationResult().setSuccess(false);
                afterDoOperationEventArgs.getOperationResult().setMessage(warnInfo);
                return;
            }
            // The child form's cacherecall failed, so no save took place. The operation fails, and
            // the child's result is shown only when it has a validation message.
            if (!result.isSuccess()) {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation invoker cacherecall fail");
                afterDoOperationEventArgs.getOperationResult().setSuccess(result.isSuccess());
                getPageCache().remove("save");
                if(HRStringUtils.isNotEmpty(result.getValidateResult().getMessage())) {
                    getView().showOperationResult(result);
                }
                getView().getParentView().sendFormAction(getView());
            } else if (getPageCache().get("save") != null) {
                afterDoOperationEventArgs.getOperationResult().setSuccess(false);
                getPageCache().remove("save");
                getView().getParentView().sendFormAction(getView());
            } else {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation invoker cacherecall success");
            }
        }
    }

    /**
     * Handles the child form's "config" return. Its data is a JSON map of field maps, stored under
     * the selected tactic in fieldsMap and replacing that tactic's earlier entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        LOGGER.info("ChgGuideLeftTreeEditPlugin#closedCallBack");
        super.closedCallBack(closedCallBackEvent);
        Object dataReturned = closedCallBackEvent.getReturnData();
        String key = closedCallBackEvent.getActionId();
        if(HRStringUtils.equals(key, "config")) {
            LOGGER.info("ChgGuideLeftTreeEditPlugin#closedCallBack");
            Map<String,Map<String,Object>> fieldMap = (Map<String,Map<String,Object>>)SerializationUtils.fromJsonString(
                    (String)dataReturned, Map.class);
            // During a tactic switch this still names the previous tactic, because click changes
            // it only after cacherecall has returned.
            String currLabelLeftTree = getPageCache().get("currLabelLeftTree");
            Map<String,Map<String,Map<String,Object>>> fieldsMap;
            if(getPageCache().get("fieldsMap") == null) {
                fieldsMap = new HashMap<>(16);
            } else {
                fieldsMap = (Map<String,Map<String,Map<String,Object>>>)SerializationUtils.fromJsonString(
                        getPageCache().get("fieldsMap"), Map.class);
            }
            fieldsMap.put(currLabelLeftTree, fieldMap);
            getPageCache().put("fieldsMap", SerializationUtils.toJsonString(fieldsMap));
            // Saves only when a save operation is in progress. Otherwise the returned fields are
            // just cached per tactic. A saved guide clears the flag; a failed or thrown save
            // reopens the current tactic's page with the fields just cached.
            if(getPageCache().get("save") != null) {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation closedCallBack saveData");
                boolean saved = false;
                try {
                    saved = saveData();
                } finally {
                    if(saved) {
                        getPageCache().remove("save");
                    } else {
                        Map<String,Map<String,Object>> tacticMaps = (Map<String,Map<String,Object>>)SerializationUtils.fromJsonString(getPageCache().get("tacticMaps"), Map.class);
                        showFieldFlex(tacticMaps.get(currLabelLeftTree));
                    }
                }
            }
        }
    }

    /**
     * Returns false on a name conflict or a failed required-field check, and throws KDException
     * when the database writes fail. The parent cache must hold chgcategory, chgstrategy,
     * actiontype and chgevent as numeric strings, or Long.parseLong throws NumberFormatException.
     */
    private boolean saveData() {
        LOGGER.info("ChgGuideLeftTreeEditPlugin#afterDoOperation saveData");
        // 基本信息：变更大类
        String chgCategory = getView().getParentView().getPageCache().get("chgcategory");
        Long chgCategoryId = Long.parseLong(chgCategory);
        // 基本信息：变更方案
        String chgStrategy = getView().getParentView().getPageCache().get("chgstrategy");
        Long chgStrategyId = Long.parseLong(chgStrategy);
        // 基本信息： 调配指引名称
        Map<String,Object> nameOrmValue = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("nameOrmValue");
        String name = getView().getParentView().getPageCache().get("name");
        String billSource = getView().getParentView().getPageCache().get("billsource");
        // 基本信息： 上一页传过来的id
        Map<String,Object> idsMap = (Map<String,Object>)getView().getFormShowParameter().getCustomParam("ids");
        // 主页面主表
        DynamicObject dyn = getChgGuideBase(idsMap);
        // In add status this generates the number from the code rule and sets it on the new base
        // record. The action name check below depends on that number.
        String number = getNumber(dyn);
        // 触发事件
        String actionType = getView().getParentView().getPageCache().get("actiontype");
        // 变更载体
        String carrier = getView().getParentView().getPageCache().get("carrier");
        Long actionTypeId = Long.parseLong(actionType);
        // A result of -1 is treated as a conflict and stops the save. A result of 0 makes
        // formatHBSSAction create a new record, and any other value is loaded and updated.
        Long hbssActionId = ChgNameValidateService.getInstance().getHBSSActionId(name, actionTypeId, number);
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveData hbssActionId is {}", hbssActionId);
        if(hbssActionId == -1) {
            getView().showErrorNotification("name exists hbss action");
            return false;
        }
        // The withdrawal action is derived from the main one. For example, number "G001" becomes
        // "G001_BACK", and the plain-string name gets "_" plus a localized suffix. It is checked
        // in the same way.
        String backNum = number + "_BACK";
        String backMsg = ResManager.loadKDString("撤回", "ChgActionEditPlugin_4", "hr-hpfs-formplugin");
        String backName = name + "_" + backMsg;
        Long backActionId = ChgNameValidateService.getInstance().getHBSSActionId(backName, actionTypeId, backNum);
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveData backActionId is {}", backActionId);
        if(backActionId == -1) {
            getView().showErrorNotification("name exists hbss action");
            return false;
        }

        // 策略方案：配置了的必填字段
        Map<String,Object> map = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("params");
        List<List<Map<String,Object>>> strategyConfigList = (List<List<Map<String,Object>>>)map.get("strategyTactics");
        // 字段映射
        String fieldsMapString = getPageCache().get("fieldsMap");
        Map<String,Map<String,Map<String,Object>>> fieldsMap = HRStringUtils.isEmpty(fieldsMapString) ? Collections.emptyMap() : (Map<String,Map<String,Map<String,Object>>>)SerializationUtils.fromJsonString(
                fieldsMapString, Map.class);
        // 数据配置：配置了的字段
        Map<String,Map<String,Map<String,Object>>> ruleConfigMaps = (Map<String,Map<String,Map<String,Object>>>)map.get("ruleConfigMaps");
        // leftTree 的所有用户输入的必填字段
        Set<String> strategyTacticMustInput = new HashSet<>();
        // A tactic counts as required when any of its configuration rows has "required" set. Each
        // row must hold a non-null Boolean there, or unboxing throws NullPointerException.
        strategyConfigList.forEach(row -> {
            String tacticNumber = (String)((Map<String,Object>)row.get(0).get("chgtactic")).get("number");
            String leftTreeNumber = ("left_tactic_" + tacticNumber).toLowerCase(Locale.ROOT);
            for(Map<String, Object> config : row) {
                // 小写的字段
                boolean isMust = (Boolean)config.get("required");
                if(isMust) {
                    strategyTacticMustInput.add(leftTreeNumber);
                    break;
                }
            }
        });
        // 新增必须填写所有必填字段
        if(isAddStatus()) {
            LOGGER.info("ChgGuideLeftTreeEditPlugin#isAddStatus");
            strategyTacticMustInput.removeAll(fieldsMap.keySet());
            strategyTacticMustInput.removeAll(ruleConfigMaps.keySet());
            if (!strategyTacticMustInput.isEmpty()) {
                LOGGER.info("ChgGuideLeftTreeEditPlugin#strategyTacticMustInput is not empty");
                Map<String,Map<String,Object>> tacticMaps = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(
                    getPageCache().get("tacticMaps"), Map.class);
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("请检查以下信息组的必填字段：", "ChgGuideLeftTreeEditPlugin_0", "hr-hpfs-formplugin"));
                strategyTacticMustInput.forEach(row -> {
                    if (tacticMaps.get(row) != null) {
                        stringBuilder.append(getNameLocalValue((Map<String, String>) tacticMaps.get(row).get("name"))).append(' ');
                    }
                });
                // 弹窗提示
                getView().getParentView().showErrorNotification(stringBuilder.toString());
                //刷新父页面
                getView().returnDataToParent("2");
                return false;
            }
        }


        // The main action takes the multilingual name map. The withdrawal action takes the
        // plain-string name through the other overload.
        DynamicObject hbssAction = formatHBSSAction(number, nameOrmValue, hbssActionId);
        DynamicObject backAction = formatHBSSAction(backNum, backName, backActionId);
        //事务控制
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveData begin transfer");
        // The change action, change rule, rule configurations and guide base are written in a new
        // transaction. Any RuntimeException rolls it back and is rethrown as KDException, so
        // saveData never reaches return in that case.
        try(TXHandle h = TX.requiresNew()){
            try {
                Map<String, Long> params = new HashMap<>(2);
                params.put("action", hbssAction.getLong("id"));
                params.put("backaction", backAction.getLong("id"));
                //保存指引基础和页面子单据信息
                saveGuideBase(chgCategoryId, chgStrategyId, nameOrmValue, billSource, dyn, params, idsMap, carrier);
            } catch (RuntimeException ex) {
                LOGGER.error("*****PerChg Found Error***** : ", ex);
                h.markRollback();
                throw new KDException(ex,
                        new ErrorCode("ChgGuideRuleConfigEditPlugin", ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }
        }
        // The hbss_action objects are not written in the transaction above, which only references
        // their ids. They are sent to the hrcs service after the commit, and only when it
        // succeeded.
        syncHBSSAction(hbssAction);
        syncHBSSAction(backAction);
        return true;
    }

    /**
     * Uses the same required-tactic check as saveData but in every status, and also leaves out the
     * selected tactic. Returns the prefixed list of names, or "" when nothing is missing.
     */
    private String validateMustInput() {
        Map<String,Object> map = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("params");
        List<List<Map<String,Object>>> strategyConfigList = (List<List<Map<String,Object>>>)map.get("strategyTactics");
        // 字段映射
        String fieldsMapString = getPageCache().get("fieldsMap");
        Map<String,Map<String,Map<String,Object>>> fieldsMap = HRStringUtils.isEmpty(fieldsMapString) ? Collections.emptyMap() : (Map<String,Map<String,Map<String,Object>>>)SerializationUtils.fromJsonString(
                fieldsMapString, Map.class);
        // 数据配置：配置了的字段
        Map<String,Map<String,Map<String,Object>>> ruleConfigMaps = (Map<String,Map<String,Map<String,Object>>>)map.get("ruleConfigMaps");
        // leftTree 的所有用户输入的必填字段
        Set<String> strategyTacticMustInput = new HashSet<>();
        strategyConfigList.forEach(row -> {
            String tacticNumber = (String)((Map<String,Object>)row.get(0).get("chgtactic")).get("number");
            String leftTreeNumber = ("left_tactic_" + tacticNumber).toLowerCase(Locale.ROOT);
            for(Map<String, Object> config : row) {
                // 小写的字段
                boolean isMust = (Boolean)config.get("required");
                if(isMust) {
                    strategyTacticMustInput.add(leftTreeNumber);
                    break;
                }
            }
        });
        // For example, if t01, t02 and t03 are required, fieldsMap has t01 and t03 is selected,
        // only t02 is reported.
        strategyTacticMustInput.removeAll(fieldsMap.keySet());
        strategyTacticMustInput.removeAll(ruleConfigMaps.keySet());
        // 当前跳转页面包含的字段不会校验；
        String currLabelLeftTree = getPageCache().get("currLabelLeftTree");
        if(HRStringUtils.isNotEmpty(currLabelLeftTree)) {
            strategyTacticMustInput.remove(currLabelLeftTree);
        }
        if (!strategyTacticMustInput.isEmpty()) {
            Map<String,Map<String,Object>> tacticMaps = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(
                    getPageCache().get("tacticMaps"), Map.class);
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("请检查以下信息组的必填字段：", "ChgGuideLeftTreeEditPlugin_0", "hr-hpfs-formplugin"));
            strategyTacticMustInput.forEach(row -> {
                if (tacticMaps.get(row) != null) {
                    stringBuilder.append(getNameLocalValue((Map<String, String>) tacticMaps.get(row).get("name"))).append(' ');
                }
            });
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * The language tag has '-' turned into '_' to match the name map's keys, so "zh-CN" becomes
     * "zh_CN". It returns null when the map lacks that language.
     */
    private String getNameLocalValue(Map<String,String> name) {
        return name.get(RequestContext.get().getLang().getLangTag().replace("-","_"));
    }


    /**
     * In add status this returns a new record whose id and masterid are the same new id, with
     * status "C", enable "10" and the current user as creator. Otherwise it loads the record at
     * idsMap "chgGuideBaseId", which may be a number or a string because it is parsed from its
     * string form.
     */
    private DynamicObject getChgGuideBase(Map<String,Object> idsMap) {
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper("hpfs_chgguidebase");
        DynamicObject dyn;
        if(isAddStatus()) {
            dyn = baseHelper.generateEmptyDynamicObject();
            Long newId = ORM.create().genLongId("hpfs_chgguidebase");
            dyn.set("id", newId);
            dyn.set("masterid", newId);
            dyn.set("status", "C");
            dyn.set("enable", "10");
            dyn.set("creator", RequestContext.get().getCurrUserId());
        } else {
            Long id = Long.parseLong(idsMap.get("chgGuideBaseId") + "");
            dyn = baseHelper.loadSingle(id);
        }
        return dyn;
    }

    private String getNumber(DynamicObject dyn) {
        String number;
        if(isAddStatus()) {
            number = CodeRuleServiceHelper.getNumber("hpfs_chgguidebase", dyn,null);
            dyn.set("number",number);
        } else {
            number = dyn.getString("number");
        }
        return number;
    }

    /**
     * Creates the action or loads it by idsMap "chgActionId", then overwrites number, name,
     * category and both hbss action references. It is saved at once, inside saveData's
     * transaction.
     */
    private DynamicObject saveChgAction(Long chgCategoryId, Map<String,Object> name, String number,Map<String,Long> params, Map<String,Object> idsMap){
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveChgAction begin");
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hpfs_chgaction");
        DynamicObject dyn;
        if(isAddStatus()) {
            dyn = actionHelper.generateEmptyDynamicObject();
            dyn.set("id", ORM.create().genLongId("hpfs_chgaction"));
            dyn.set("masterid", dyn.get("id"));
            dyn.set("status", "C");
            dyn.set("enable", "10");
            dyn.set("creator", RequestContext.get().getCurrUserId());
        } else {
            Long chgActionId = Long.parseLong(idsMap.get("chgActionId") + "");
            dyn = actionHelper.loadSingle(chgActionId);
        }
        dyn.set("number", number);
        dyn.set("name", name);
        dyn.set("chgcategory", chgCategoryId);
        dyn.set("action", params.get("action"));
        dyn.set("backaction", params.get("backaction"));
        actionHelper.saveOne(dyn);
        return dyn;
    }

    /**
     * Loads hbss_action by id, or creates a new record when the id is 0. Name, number, action
     * type, status "C" and enable "1" are set either way. A null id throws NullPointerException on
     * unboxing.
     */
    private DynamicObject formatHBSSAction(String number, Map<String,Object> name, Long id) {
        String actionType = getView().getParentView().getPageCache().get("actiontype");
        Long actionTypeId = Long.parseLong(actionType);
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hbss_action");
        DynamicObject newDy;
        // id 为 0 时新建
        if(id != 0) {
            newDy = actionHelper.loadSingle(id);
        } else {
            newDy = actionHelper.generateEmptyDynamicObject();
            Long newId = ORM.create().genLongId("hbss_action");
            newDy.set("id", newId);
            newDy.set("masterid", newId);
        }
        newDy.set("name", name);
        newDy.set("number", number);
        newDy.set("actiontype", actionTypeId);
        newDy.set("status", "C");
        newDy.set("enable", "1");
        return newDy;
    }


    /**
     * The same as the map overload, except that the name is a single string.
     */
    private DynamicObject formatHBSSAction(String number, String name, Long id) {
        String actionType = getView().getParentView().getPageCache().get("actiontype");
        Long actionTypeId = Long.parseLong(actionType);
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hbss_action");
        DynamicObject newDy;
        // id 为 0 时新建
        if(id != 0) {
            newDy = actionHelper.loadSingle(id);
        } else {
            newDy = actionHelper.generateEmptyDynamicObject();
            Long newId = ORM.create().genLongId("hbss_action");
            newDy.set("id", newId);
            newDy.set("masterid", newId);
        }
        newDy.set("name", name);
        newDy.set("number", number);
        newDy.set("actiontype", actionTypeId);
        newDy.set("status", "C");
        newDy.set("enable", "1");
        return newDy;
    }

    /**
     * Passes the action object as the only argument to saveActionDy of the hrcs service
     * IHRCSMsgService.
     */
    private void syncHBSSAction(DynamicObject action) {
        HRMServiceHelper.invokeHRMPService(
            "hrcs", "IHRCSMsgService", "saveActionDy", new Object[] {action});
    }

    /**
     * Compares the status this form was opened with to ADDNEW. The status does not change while
     * the form is open, so every caller sees the same answer.
     */
    private boolean isAddStatus() {
        int operateStatus = getView().getFormShowParameter().getStatus().getValue();
        return operateStatus == OperationStatus.ADDNEW.getValue();
    }

    /**
     * The rule's id is known before it is saved, because it was just generated or loaded by idsMap
     * "chgRuleId". This lets saveRuleConfig write the configurations that point to the rule first.
     */
    private DynamicObject saveChgRule(Long actionId, Long chgStrategyId,Map<String,Object> name, String number,Map<String,Object> idsMap){
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveChgRule begin");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hpfs_chgrule");
        DynamicObject dyn;
        if(isAddStatus()) {
            Long newId = ORM.create().genLongId("hpfs_chgrule");
            dyn = ruleHelper.generateEmptyDynamicObject();
            dyn.set("id", newId);
            dyn.set("masterid", newId);
            dyn.set("status", "C");
            dyn.set("enable", "10");
            dyn.set("creator", RequestContext.get().getCurrUserId());
        } else {
            Long ruleId = Long.parseLong(idsMap.get("chgRuleId") + "");
            dyn = ruleHelper.loadSingle(ruleId);
        }
        dyn.set("number", number);
        dyn.set("name", name);
        // 触发动作
        dyn.set("chgaction", actionId);
        dyn.set("chgstrategy", chgStrategyId);
        // 规则配置
        saveRuleConfig(dyn.getLong("id"));
        ruleHelper.saveOne(dyn);
        return dyn;
    }

    /**
     * For each tactic in tacticMaps, configuration rows come from one source. fieldsMap, returned
     * by the child forms, comes first. Otherwise the "ruleConfigMaps" entries are used, with
     * "extraTacticMapping" adding only the field keys they lack. If neither has entries, one row
     * holding only the tactic is written.
     */
    private void saveRuleConfig(Long ruleId) {
        Map<String,Object> map = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("params");
        // 规则配置，已有缓存
        Map<String,Map<String,Map<String,Object>>> ruleConfigMaps = (Map<String,Map<String,Map<String,Object>>>)map.get("ruleConfigMaps");
        // 所有的规则树节点
        Map<String,Map<String,Object>> tacticMaps = (Map<String,Map<String,Object>>)map.get("tacticMaps");
        Map<String,Map<String,Map<String,Object>>> extraTacticMapping = (Map<String,Map<String,Map<String,Object>>>)map.get("extraTacticMapping");
        // 字段映射
        String fieldsMapString = getPageCache().get("fieldsMap");
        Map<String,Map<String,Map<String,Object>>> fieldsMap = HRStringUtils.isEmpty(fieldsMapString) ? Collections.emptyMap() : (Map<String,Map<String,Map<String,Object>>>)SerializationUtils.fromJsonString(
            fieldsMapString, Map.class);
        // 获取ruleId下已有配置的id，key是变更方案id
        QFilter[] qFilters = new QFilter[] {new QFilter("chgrule", "=", ruleId)};
        // Existing row ids are grouped by tactic id and then by field, so rewritten rows keep
        // their ids.
        Map<Long,Map<String,Long>> idMap = getIdMap(qFilters);
        List<DynamicObject> dyn2add = new ArrayList<>(16);
        tacticMaps.forEach((prefix, tactic) -> {
            // 变更方案id
            Object tacticId = tactic.get("id");
            // 变更方案编码
            String tacticNumber = (String)tactic.get("number");
            // The tactic id may be stored as a number or as text. Both parse, because it is turned
            // into a string first.
            long tacticIdLong = Long.parseLong(tacticId + "");
            // 变更对象
            Map<String,Object> chgObject = (Map<String,Object>)tactic.get("chgobject");
            // 变更对象为空则直接跳过
            if(chgObject == null) {
                return;
            }
            // 表名，用于拼接rpc字段
            String tableName = (String)((Map<String,Object>)tactic.get("chgobject")).get("number");
            // 上一步保存的字段映射
            Map<String,Map<String,Object>> fieldsValueMap = fieldsMap.get(prefix);
            // 已经配置过的字段
            if (!CollectionUtils.isEmpty(fieldsValueMap)) {
                fieldsValueMap.values().forEach(value -> {
                    DynamicObject dyn = ChgRuleConfigRepository.getInstance().generateEmptyDynamicObject();
                    dyn.set("chgrule", ruleId);
                    formatStrategyDyn2Add(dyn, value, tacticId, tableName, tacticNumber);
                    setRuleConfigId(dyn, idMap, tacticIdLong);
                    dyn2add.add(dyn);
                });
                // Returned input replaces the saved configuration for this tactic entirely.
                // ruleConfigMaps and extraTacticMapping are not consulted for it.
                return;
            }
            Map<String, Map<String, Object>> ruleValueMap = ruleConfigMaps.getOrDefault(prefix, new HashMap<>());
            Map<String,Map<String,Object>> fileTacticValueMap= extraTacticMapping.getOrDefault(prefix, new HashMap<>());
            fileTacticValueMap.forEach(ruleValueMap::putIfAbsent);
            // 无任何字段配置时，只保存变更方案
            if (CollectionUtils.isEmpty(ruleValueMap)) {
                DynamicObject dyn = ChgRuleConfigRepository.getInstance().generateEmptyDynamicObject();
                dyn.set("chgrule", ruleId);
                dyn.set("chgtactic", tacticId);
                setRuleConfigId(dyn, idMap, tacticIdLong);
                dyn2add.add(dyn);
                return;
            }
            ruleValueMap.values().forEach(value->{
                DynamicObject dyn = ChgRuleConfigRepository.getInstance().generateEmptyDynamicObject();
                dyn.set("chgrule", ruleId);
                formatStrategyDyn2Add(dyn, value, tacticId, tableName, tacticNumber);
                setRuleConfigId(dyn, idMap, tacticIdLong);
                dyn2add.add(dyn);
            });
        });

        // formatStrategyDyn2Add and the bare-row branch always set chgtactic, so only rows whose
        // tactic id was null are dropped here.
        dyn2add.removeIf(row-> row.get("chgtactic") == null);
        // 删除
        ChgRuleConfigRepository.getInstance().deleteByFilter(qFilters);
        ChgRuleConfigRepository.getInstance().save(dyn2add.toArray(new DynamicObject[0]));
    }

    /**
     * Maps tactic id to (field → configuration row id). For example, rows (1, t5, "a") and (2, t5,
     * "b") give {t5:{a:1, b:2}}. Two rows with the same field under one tactic make
     * Collectors.toMap throw IllegalStateException.
     */
    private Map<Long,Map<String,Long>> getIdMap(QFilter[] qFilters) {
        DynamicObjectCollection collection = ChgRuleConfigRepository.getInstance().queryOriginalCollection("id, chgtactic, chgfile", qFilters);
        if(collection == null || collection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long,List<DynamicObject>> map = collection.stream().collect(Collectors.groupingBy(row->row.getLong("chgtactic")));
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, row->row.getValue().stream().collect(Collectors.toMap(dyn->dyn.getString("chgfile"), dyn->dyn.getLong("id")))));
    }

    /**
     * When the tactic and field match a stored row, that row's id is reused. Otherwise the id the
     * new object already carries is kept.
     */
    private void setRuleConfigId(DynamicObject dyn, Map<Long,Map<String,Long>> idMap, long tacticId) {
        String chgFile = dyn.getString("chgfile");
        if(idMap.get(tacticId) == null) {
            return;
        }
        Long id = idMap.get(tacticId).get(chgFile);
        if(id != null) {
            dyn.set("id", id);
        }
    }

    /**
     * Takes the tactic id from "fid" when present, else from "id". For example, number "T01" reads
     * the model value "mappingbase-tactic-t01-mapping".
     */
    private void formatAddDyn2Add(DynamicObject ruleConfig, Map<String,Object> field) {
        String tacticNumber = ((String)field.get("number")).toLowerCase(
            Locale.ROOT);
        Object tacticId = field.get("fid") == null ? field.get("id") : field.get("fid");
        ruleConfig.set("chgtactic", tacticId);
        String mappingName = "mappingbase-tactic-" + tacticNumber + "-mapping";
        ruleConfig.set("filemapping", getModel().getValue(mappingName));
    }

    /**
     * The tactic is always set. A row with no field keeps only the tactic and gets no limittype.
     * Otherwise limittype must be non-null, because switching on null throws NullPointerException.
     * "" uses the custom path, "0" the fixed-value path and "1" the change-type path, and any
     * other value only stores limittype.
     */
    private void formatStrategyDyn2Add(DynamicObject ruleConfig, Map<String,Object> field, Object tacticId, String tableName, String tacticNumber) {
        ruleConfig.set("chgtactic", tacticId);
        String fieldNumber = (String)field.get("chgfile");
        if(HRStringUtils.isEmpty(fieldNumber)) {
            return;
        }
        ruleConfig.set("chgfile", field.get("chgfile"));
        String limitType = (String)field.get("limittype");
        switch(limitType) {
            case "":
                // 自定义的变更，从外界获取数据
                setValueCustom(ruleConfig, fieldNumber, field,tableName, tacticNumber);
                break;
            case "0":
                setValueFixed(ruleConfig, fieldNumber, field, tableName, tacticNumber);
                break;
            case "1":
                setValueChgType(ruleConfig, fieldNumber, field);
                break;
            default:
                break;
        }
        ruleConfig.set("limittype", limitType);
    }

    /**
     * Only one source is set, in this order: a source entity (text, or a map with "number") with
     * its field; then a fixed value (the id of a DynamicObject, otherwise the raw value); then,
     * for the action carrier only, an rpcparam.
     */
    private void setValueCustom(DynamicObject ruleConfig, String name, Map<String,Object> field, String tableName, String tacticNumber) {
        Object object = field.get("entitysource");
        if(object != null && !"".equals(object)) {
            String entitySource = object instanceof String ? (String)object : (String)((Map<String,Object>)object).get("number");
            ruleConfig.set("entitysource", entitySource);
            ruleConfig.set("fieldsource", field.get("fieldsource"));
            return;
        }
        Object valuefixed = field.get("valuefixed");
        if(valuefixed != null && !"".equals(valuefixed)) {
            if(valuefixed instanceof DynamicObject) {
                ruleConfig.set("valuefixed", ((DynamicObject)valuefixed).getLong("id"));
            } else {
                ruleConfig.set("valuefixed", valuefixed);
            }
            return;
        }
        String carrier = getView().getParentView().getPageCache().get("carrier");
        // 是否是动作生成员工信息，流程则是流程的值动态变动。
        if(HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())) {
            // tableName must contain '_', or index 1 throws ArrayIndexOutOfBoundsException. For
            // example, tactic "t01", table "x_person" and field "dept" give "t01_person_dept". The
            // middle part is capped at 50 characters and the whole value at 100.
            String tableNameSub = tableName.split("_")[1];
            String rpcParam = tacticNumber + "_" + tableNameSub.substring(0, Math.min(50, tableNameSub.length())) + "_" + name;
            if(rpcParam.length() > 100) {
                rpcParam = rpcParam.substring(0, 100);
            }
            // rpc 字段赋值
            ruleConfig.set("rpcparam", rpcParam);
        }
    }

    private void setValueFixed(DynamicObject ruleConfig, String name, Map<String,Object> field, String tableName, String tacticNumber) {
        String val = (String)field.get("val");
        String valRange = (String)field.get("valrange_tag");
        // setValueCustom runs both before and after val/valrange_tag are assigned. The later
        // unconditional sets overwrite the guarded ones with the raw values,
        // nulls included.
        setValueCustom(ruleConfig, name, field, tableName, tacticNumber);
        // 同时保留选中的值和值输入框
        if(HRStringUtils.isNotEmpty(val)) {
            ruleConfig.set("val", val);
        }
        if(HRStringUtils.isNotEmpty(valRange)) {
            ruleConfig.set("valrange_tag", valRange);
        }
        ruleConfig.set("val", field.get("val"));
        ruleConfig.set("valrange_tag", field.get("valrange_tag"));
        setValueCustom(ruleConfig, name, field, tableName, tacticNumber);
    }

    /**
     * Copies chgtype and valuefixed as they stand, including nulls.
     */
    private void setValueChgType(DynamicObject ruleConfig, String name, Map<String,Object> field) {
        ruleConfig.set("chgtype", field.get("chgtype"));
        ruleConfig.set("valuefixed", field.get("valuefixed"));
    }

    /**
     * Writes in dependency order: the change action first, then the rule that references it, then
     * the base record that references both. The base also gets the category, event, name, source
     * and carrier.
     */
    private void saveGuideBase(Long chgCategoryId, Long chgStrategyId, Map<String,Object> name, String billSource, DynamicObject dyn, Map<String,Long> params, Map<String,Object> idsMap, String carrier) {
        LOGGER.info("ChgGuideLeftTreeEditPlugin#saveGuideBase begin");
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper("hpfs_chgguidebase");
        // 保存动作
        DynamicObject chgAction = saveChgAction(chgCategoryId, name, dyn.getString("number"), params, idsMap);
        // 保存规则
        DynamicObject chgRule = saveChgRule(chgAction.getLong("id"), chgStrategyId, name, dyn.getString("number"), idsMap);
        // 触发事件
        String chgEvent = getView().getParentView().getPageCache().get("chgevent");
        // chgevent must be a numeric string in the parent cache, or this throws
        // NumberFormatException inside the transaction, which rolls it back.
        Long chgEventId = Long.parseLong(chgEvent);
        // 变更动作
        dyn.set("chgaction", chgAction.getLong("id"));
        // 变更规则：保存规则后，重新id赋值。
        dyn.set("chgrule", chgRule.getLong("id"));
        // 变更大类赋值
        dyn.set("chgcategory", chgCategoryId);
        // 触发事件赋值
        dyn.set("chgevent", chgEventId);
        // 名称赋值
        dyn.set("name", name);
        // 业务来源
        dyn.set("billsource", billSource);
        // 变更载体
        dyn.set("carrier", carrier);
        // 插件相关设置
        DynamicObjectCollection pluginCollection = dyn.getDynamicObjectCollection("entryentity");
        formatPluginCollection(pluginCollection);
        dyn.set("entryentity", pluginCollection);

        baseHelper.saveOne(dyn);
    }

    /**
     * Rebuilds the plugin rows from the "pluginCollection" parameter. Rows whose plugin map is
     * empty are skipped. Each row's parameter rows come from "pluginParam" JSON keyed by plugin
     * number. For example, {"p1":[{"paramnumber":"a","paramvalue":"b"}]} adds one row with param
     * "a" and value "b" under plugin "p1".
     */
    private void formatPluginCollection(DynamicObjectCollection pluginCollection) {
        Map<String,Object> params = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("params");
        List<Map<String,Object>> collection = (List<Map<String,Object>>)params.get("pluginCollection");
        String pluginParam = (String)params.get("pluginParam");
        Map<String, List<Map<String, String>>> pluginMap = HRStringUtils.isEmpty(pluginParam) ? new HashMap<>(16) : (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(pluginParam, Map.class);
        // Clearing first means the entries saved are exactly those built below, and old rows are
        // not merged in.
        pluginCollection.clear();
        collection.forEach(plugin -> {
            Map<String,Object> pluginValueMap = (Map<String,Object>)plugin.get("plugin");
            if(CollectionUtils.isEmpty(pluginValueMap)) {
                return;
            }
            // 插件单据体
            DynamicObject dyn = pluginCollection.addNew();
            // 字段赋值
            Arrays.stream(basicFieldArr).forEach(field->dyn.set(field, plugin.get(field)));
            dyn.set("plugin", pluginValueMap.get("id"));
            if(isAddStatus()) {
                // In add status the copied id is cleared, so the rows are stored as new entries.
                dyn.set("id", null);
            }
            // 按插件编码取插件参数
            String number = (String)pluginValueMap.get("number");
            List<Map<String,String>> maps = pluginMap.get(number);
            if(CollectionUtils.isEmpty(maps)) {
                return;
            }
            DynamicObjectCollection paramsCollection = dyn.getDynamicObjectCollection("subentryentity");
            maps.forEach(row->{
                DynamicObject paramDyn = paramsCollection.addNew();
                paramDyn.set("param", row.get("paramnumber"));
                paramDyn.set("value", row.get("paramvalue"));
            });
        });
    }

    /**
     * Builds an empty object of the entity type only to reach its property list. Returns the
     * field's localized display name, or "" when the entity has no such field.
     */
    private String getChgObjectFieldName(String field, String chgObject){
        IDataEntityProperty dataEntityProperty = new DynamicObject(MetadataServiceHelper.getDataEntityType(chgObject)).getDataEntityType().getProperties().get(field);
        if (dataEntityProperty == null){
            return "";
        }
        return dataEntityProperty.getDisplayName().getLocaleValue();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 刷新父页面
        getView().returnDataToParent("1");
    }
}
