/*
 * Drives a strategy edit form on which several change tactics are edited one at a time, each on
 * its own tab of the "listboxap" list box. The page cache holds three keys. "listboxap" holds the
 * tab items as JSON, "listboxdata" maps each tab id to that tab's field values, and "listboxindex"
 * holds the active tab id. Tab switches, adds, config opens and saves first write the form's
 * values into the cache with cacheListBoxData, and setPageData loads a tab back. Loading groups
 * the stored hpfs_affstrategyentry rows by tactic into tabs. Saving replaces those rows with one
 * or more rows per tab.
 */
package kd.hr.hpfs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.domain.repository.perchg.ChgStrategyConfigRepository;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.hr.hpfs.formplugin.service.ChgLocalValueService;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * 变动场景策略界面插件
 */
public class StrategyEditPlugin extends HRDataBaseEdit implements ListboxClickListener, BeforeF7SelectListener, ChgConstants, ChgStrategyConstants {
    /**
     * Used only to log a failed save of the config rows.
     */
    private static final Log LOGGER = LogFactory.getLog(StrategyEditPlugin.class);

    /**
     * 任职经历业务操作类型
     */
    private static final String TATIC_FLOW_TYPE = "taticflowtype";

    /**
     * 本插件缓存的字段
     */
    private static final String[] LIST_BOX_FIELD = {"chgobject", "applicablestage", "chgtactic", "iscorerule", "entryentity", TATIC_FLOW_TYPE};

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Listbox box = this.getView().getControl("listboxap");
        box.addListboxClickListener(this);
        BasedataEdit fieldEdit = this.getView().getControl("chgtactic");
        fieldEdit.addBeforeF7SelectListener(this);
        Button button = this.getView().getControl("btnnew");
        Button buttonDel = this.getView().getControl("btndel");
        button.addClickListener(this);
        buttonDel.addClickListener(this);
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // The id of the tab the user clicked, which becomes the active tab once its data is
        // loaded.
        String itemId = listboxEvent.getItemId();
        // 切换listbox前缓存之前的数据
        cacheListBoxData();
        // The map is read after cacheListBoxData, so clicking the active tab shows its edits.
        Map<String, Map<String, Object>> map = SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class);
        // Does nothing if the clicked tab has no cached entry, so the form keeps its current
        // values.
        setPageData(map, itemId);
        // The active id changes only after the old tab is saved and the new one loaded, so
        // cacheListBoxData always writes to the tab that was on screen.
        this.getPageCache().put("listboxindex", itemId);
    }

    /**
     * 设置界面数据
     *
     * @param map    本插件缓存的所有数据
     * @param itemId 选中的菜单id
     */
    private void setPageData(Map<String, Map<String, Object>> map, String itemId) {
        // A tab that has never been cached, such as one just added, leaves the form as it is.
        if (map.get(itemId) == null) {
            return;
        }
        Map<String, Object> dataNew = map.get(itemId);
        // Fields are applied in LIST_BOX_FIELD order. propertyChanged clears chgtactic when
        // chgobject or applicablestage changes, and chgtactic comes after both, so the cached
        // tactic is written last and is not lost.
        Arrays.asList(LIST_BOX_FIELD).forEach(field -> {
            Object data = dataNew.get(field);
            // 对象为空时
            if (data == null) {
                // A null cached value clears the field, for example an empty stage on a new tab.
                this.getModel().setValue(field, null);
                return;
            }
            // 引用值类型时，模型取数
            if (data instanceof Map) {
                // 如果当前选择的变动对象不是任职经历，则不显示流程业务操作字段
                if ("chgobject".equals(field) && !"hrpi_empposorgrel".equals(((Map) data).get("number"))) {
                    this.getView().setVisible(Boolean.FALSE, TATIC_FLOW_TYPE);
                } else if ("chgobject".equals(field) && "hrpi_empposorgrel".equals(((Map) data).get("number"))) {
                    this.getView().setVisible(Boolean.TRUE, TATIC_FLOW_TYPE);
                }
                // A reference field is set by its id taken from the cached map.
                this.getModel().setValue(field, ((Map) data).get("id"));
                return;
                // 如果是列表，则需要添加
            }
            // A list is the cached entry rows, which replace the grid contents.
            if (data instanceof List) {
                // 添加分录信息
                setEntryEntityData(data);
                // 补充布尔值设值
            } else if (data instanceof Boolean) {
                // Cached booleans are written as "1" or "0", the same values the boolean combo
                // from formatComboListFromBoolean uses.
                this.getModel().setValue(field, (Boolean) data ? "1" : "0");
            } else {
                this.getModel().setValue(field, data);
            }
        });
    }

    /**
     * 设置分录数据
     *
     * @param data 分录数据
     */
    private void setEntryEntityData(Object data) {
        // Each cached row is a map of property name to value.
        List<Map<String, Object>> list = (List) data;
        DynamicObjectCollection originCollection = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        list.forEach(row -> {
            // addNew is used to get rows of the entry's own type. They are also gathered in a
            // separate collection, so clearing the entry below does not drop them before addAll.
            DynamicObject dynamicObject = originCollection.addNew();
            // Every key of the cached row map is set as a property of the new row.
            row.forEach(dynamicObject::set);
            collection.add(dynamicObject);
        });
        DynamicObject billObj = this.getModel().getDataEntity(true);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get("entryentity");
        // The entry collection is taken from the data entity through its property, so the replaced
        // rows become the model's rows.
        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValue(billObj);
        rows.clear();
        rows.addAll(collection);
        // Refreshes the grid so the new rows show.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the add and delete buttons are handled here. Other clicks get only the base class
        // handling.
        switch (key) {
            case "btnnew":
                addListBox();
                break;
            case "btndel":
                delListBox();
                break;
            default:
        }
    }

    /**
     * 添加页签，同时缓存至页面
     */
    private void addListBox() {
        // 添加前缓存当前数据，并取最新id
        cacheListBoxData();
        Listbox listbox = this.getControl("listboxap");
        String listStr = this.getPageCache().get("listboxap");
        List<Map<String, Object>> list = SerializationUtils.fromJsonString(listStr, List.class);
        // The new tab id is the last tab's id plus one. For tabs "1","2","3" the new tab gets id
        // "4" and the label CHINESE_TACTIC + 4.
        int index = Integer.parseInt(list.get(list.size() - 1).get("id").toString()) + 1;
        // 数据回填重置
        List<ListboxItem> boxItemList = list.stream().map(map ->
                new ListboxItem(map.get("id"), map.get("content"))).collect(Collectors.toList());
        boxItemList.add(new ListboxItem(index + "", CHINESE_TACTIC + index));
        // Passes the full item list to the list box.
        listbox.addItems(boxItemList);
        // 缓存页签
        this.getPageCache().put("listboxap", SerializationUtils.toJsonString(boxItemList));
        // 缓存序号
        this.getPageCache().put("listboxindex", index + "");
        // 切换为新增序号
        listbox.activeItem(index + "");
        // 变动对象/变动活动/适用阶段/核心规则/业务操作重置
        this.getModel().setValue("chgobject", "");
        // The stage is blanked along with the other tab-level fields.
        this.getModel().setValue("applicablestage", "");
        this.getModel().setValue("chgtactic", "");
        // The core-rule flag starts as false rather than null on a new tab.
        this.getModel().setValue("iscorerule", false);
        this.getModel().setValue(TATIC_FLOW_TYPE, "");
        // 清除分录
        DynamicObject billObj = this.getModel().getDataEntity(true);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get("entryentity");
        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValue(billObj);
        rows.clear();
        this.getView().updateView("entryentity");
    }

    /**
     * 删除页签
     */
    private void delListBox() {
        // The tab removed is always the active one. The form's values are not cached first,
        // because they belong to the tab being removed.
        Listbox listbox = this.getControl("listboxap");
        int index = Integer.parseInt(this.getPageCache().get("listboxindex"));
        String listStr = this.getPageCache().get("listboxap");
        List<Map<String, Object>> list = SerializationUtils.fromJsonString(listStr, List.class);
        // At least one tab must remain. Deleting the only tab shows a tip and changes nothing.
        if (list.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("最后一个菜单，不允许删除。",
                    "StrategyEditPlugin_0", "hr-hpfs-formplugin"));
            return;
        }
        Map<String, Map<String, Object>> dataMap = SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class);
        // Drops the removed tab's cached values, so saving no longer writes rows for it.
        dataMap.remove(index + "");
        // 删除页签
        List<ListboxItem> boxItemList = list.stream().filter(map -> !HRStringUtils.equals(map.get("id"), index + "")).map(map -> new ListboxItem(map.get("id"), map.get("content"))).collect(Collectors.toList());
        listbox.addItems(boxItemList);
        this.getPageCache().put("listboxap", SerializationUtils.toJsonString(boxItemList));
        // 默认设置第一个
        this.getPageCache().put("listboxindex", boxItemList.get(0).getId());
        // The cache is updated before setPageData, so what is shown and what is cached both
        // exclude the removed tab.
        this.getPageCache().put("listboxdata", SerializationUtils.toJsonString(dataMap));
        // 第一个listbox赋值
        String indexNew = boxItemList.get(0).getId();
        // After a delete the first remaining tab is loaded and made active.
        setPageData(dataMap, indexNew);
        this.getPageCache().put("listboxindex", indexNew);
        listbox.activeItem(indexNew);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the config_strategy and save operations need extra work before they run.
        switch (key) {
            case "config_strategy":
                beforeActiveConfig();
                break;
            case "save":
                beforeActiveSave(args);
                break;
            default:
        }
    }

    /**
     * 打开变动值配置页面
     */
    private void beforeActiveConfig() {

        // Null when no entry row is selected, in which case the tip below is shown.
        DynamicObject rowData = getEntitySelectedData();
        String fieldNumber = rowData == null ? null : rowData.getString("field");
        // 切换视图状态时
        this.getModel().setValue("status", this.getView().getFormShowParameter().getStatus().getValue());
        // The config page is opened only when a row with a field is selected and a tactic is
        // filled in.
        if (HRStringUtils.isEmpty(fieldNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择字段。",
                    "StrategyEditPlugin_1", "hr-hpfs-formplugin"));
            return;
        }
        DynamicObject tactic = (DynamicObject) this.getModel().getValue("chgtactic");
        if (tactic == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写变动活动。",
                    "StrategyEditPlugin_2", "hr-hpfs-formplugin"));
            return;
        }
        // Caches the active tab so showConfigPage can read that tab's current values from
        // "listboxdata".
        cacheListBoxData();
        String chgChangeObjectNumber = ((DynamicObject) this.getModel().getValue("chgobject")).getString("number");
        // Looks up the selected field's property in the metadata of the change object's entity,
        // using the object's number as the entity name.
        Object fieldObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(chgChangeObjectNumber))
                .getDataEntityType().getProperties().get(fieldNumber);
        String classSimpleName = fieldObject.getClass().getSimpleName();
        // 只有基础资料、多选基础资料、下拉及布尔字段支持配置策略
        List<String> showFormList = Arrays.asList(BasedataProp.class.getSimpleName(),
                MulBasedataProp.class.getSimpleName(),
                ComboProp.class.getSimpleName(),
                BooleanProp.class.getSimpleName());
        // Fields of any other property type, such as a plain text field, return without opening
        // anything.
        if (!showFormList.contains(classSimpleName)) {
            return;
        }
        String tacticName = tactic.getString("name");
        showConfigPage(tacticName, chgChangeObjectNumber, fieldNumber, classSimpleName, fieldObject);
    }

    /**
     * 展示变动值配置页面
     *
     * @param tacticName          变动策略名称
     * @param chgChangeObjectNumber 变动对象编码
     * @param fieldNumber         字段编码
     * @param classSimpleName     类型编码
     * @param fieldObject         字段/PROP对象
     */
    private void showConfigPage(String tacticName, String chgChangeObjectNumber, String fieldNumber, String classSimpleName, Object fieldObject) {
        // Opens hpfs_chgstrategyconfig as a modal page in edit status. The values it returns come
        // back through closedCallBack with action "callback".
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hpfs_chgstrategyconfig");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
        Map<String, Object> map = new HashMap<>();
        // 预填值
        map.put("chgtactic", tacticName);
        // Sends the field's display name for the page to show, not the field key.
        map.put("field", getComboItemNameByValue(chgChangeObjectNumber, fieldNumber));
        // A boolean field is sent as a combo, so the config page handles it with the "1"/"0" items
        // built below.
        map.put("class", classSimpleName.equals(BooleanProp.class.getSimpleName())
                ? ComboProp.class.getSimpleName() : classSimpleName);
        if (HRStringUtils.equals(classSimpleName, ComboProp.class.getSimpleName())) {
            map.put("combo", formatComboList(fieldObject));
        } else if (HRStringUtils.equals(classSimpleName, BooleanProp.class.getSimpleName())) {
            map.put("combo", formatComboListFromBoolean());
        } else {
            // Only the two basedata property types reach this branch. The page gets the referenced
            // entity id to pick values from.
            BasedataProp basedataProp = (BasedataProp) fieldObject;
            map.put("baseEntityId", basedataProp.getBaseEntityId());
        }
        // 回填数据
        String listBoxData = this.getPageCache().get("listboxdata");
        Map<String, Map<String, Object>> listBoxDataMap = SerializationUtils.fromJsonString(listBoxData, Map.class);
        // Sends the earlier config for this field on the active tab, or null if the field has none
        // yet. closedCallBack stores that config under the field number.
        map.put("data", listBoxDataMap.get(this.getPageCache().get("listboxindex")).get(fieldNumber));
        baseShowParameter.setCustomParam("param", SerializationUtils.toJsonString(map));
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 根据字段编码取字段名
     *
     * @param entityName 变动对象实体
     * @param value      字段编码
     * @return 字段名
     */
    private String getComboItemNameByValue(String entityName, String value) {
        // Returns the localized display name of the field whose key equals value, or null when no
        // field matches.
        return MetadataServiceHelper.getDataEntityType(entityName).getAllFields()
                .entrySet()
                .stream()
                .filter(Objects::nonNull).filter(entry -> HRStringUtils.equals(value, entry.getKey())).findFirst()
                .map(entry -> entry.getValue().getDisplayName().getLocaleValue())
                .orElse(null);
    }


    /**
     * 格式化下拉框值列表
     *
     * @param fieldObject 字段/PROP对象
     * @return 下拉框值列表
     */
    private List<Map<String, String>> formatComboList(Object fieldObject) {
        ComboProp comboProp = (ComboProp) fieldObject;
        // Each combo item becomes a map with the keys "name" (localized caption) and "value"
        // (stored value).
        return comboProp.getComboItems().stream().map(row -> {
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("name", row.getName().getLocaleValue());
            valueMap.put("value", row.getValue());
            return valueMap;
        }).collect(Collectors.toList());
    }

    /**
     * 将布尔字段改为是/非下拉框
     * @return 是/否下拉框值列表
     */
    private List<Map<String, String>> formatComboListFromBoolean() {
        // Two items: "1" for yes and "0" for no. These match how setPageData writes booleans.
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> trueMap = new HashMap<>();
        trueMap.put("name", ChgLocalValueService.CHG_LOCAL_VALUE_SERVICE.getChineseShi());
        trueMap.put("value", "1");
        list.add(trueMap);
        Map<String, String> falseMap = new HashMap<>();
        falseMap.put("name", ChgLocalValueService.CHG_LOCAL_VALUE_SERVICE.getChineseNo());
        falseMap.put("value", "0");
        list.add(falseMap);
        return list;
    }

    /**
     * 保存前，处理页面数据
     */
    private void beforeActiveSave(BeforeDoOperationEventArgs args) {
        // 保存前缓存当前listbox数据
        cacheListBoxData();
        // 每个页签都需填写变动活动
        Map<String, Map<String, Object>> dataMap = SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class);
        // Every tab, not only the active one, must have a change tactic. One missing tactic
        // cancels the whole save.
        if (dataMap.values().stream().anyMatch(data -> data.get("chgtactic") == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写变动活动。",
                    "StrategyEditPlugin_2", "hr-hpfs-formplugin"));
            args.setCancel(true);
            return;
        }
        // 保存
        saveStrategyConfig();
    }

    /**
     * 缓存当前listbox数据
     */
    private void cacheListBoxData() {
        // All values go under the active tab id. computeIfAbsent creates the entry for a tab that
        // has none yet.
        String indexKey = this.getPageCache().get("listboxindex");
        Map<String, Map<String, Object>> map = SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class);
        map.computeIfAbsent(indexKey, key -> new HashMap<>())
        .put("chgobject", this.getModel().getValue("chgobject"));
        map.computeIfAbsent(indexKey, key -> new HashMap<>())
        .put("applicablestage", this.getModel().getValue("applicablestage"));
        map.computeIfAbsent(indexKey, key -> new HashMap<>()).put("chgtactic", this.getModel().getValue("chgtactic"));
        map.computeIfAbsent(indexKey, key -> new HashMap<>()).put("iscorerule", this.getModel().getValue("iscorerule"));
        DynamicObject changeObject = (DynamicObject) this.getModel().getValue("chgobject");
        // The flow type is cached only for the hrpi_empposorgrel change object. For other objects,
        // any earlier value in the tab's entry stays as it was.
        if (changeObject != null && "hrpi_empposorgrel".equals(changeObject.getString("number"))) {
            map.computeIfAbsent(indexKey, key -> new HashMap<>()).put(TATIC_FLOW_TYPE, this.getModel().getValue(TATIC_FLOW_TYPE));
        }
        // The entry rows are stored as a collection. After the JSON round trip they come back as a
        // list of maps, which setPageData and saveStrategyConfig expect.
        map.computeIfAbsent(indexKey, key -> new HashMap<>()).put("entryentity", this.getModel().getEntryEntity("entryentity"));
        this.getPageCache().put("listboxdata", SerializationUtils.toJsonString(map));
    }

    /**
     * 保存变动场景策略配置
     */
    private void saveStrategyConfig() {
        // May create and assign a new strategy id, which the rows below reference.
        Long strategyId = getStrategyId();
        String listBoxData = this.getPageCache().get("listboxdata");
        Map<String, Map<String, Object>> dataMap =
                SerializationUtils.fromJsonString(listBoxData, Map.class);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Existing row ids keyed by tactic id and then by field key, used to reuse ids for
        // matching rows.
        Map<Long, Map<String, Long>> chgFileIdMap = getStrategyConfigCollection(strategyId);
        dataMap.forEach((item, data) -> {
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.get("entryentity");
            // 如果数据为空，则说明是新增的变动对象，只保存变动活动
            if (CollectionUtils.isEmpty(list)) {
                DynamicObject dyn = serviceHelper.generateEmptyDynamicObject();
                formatStrategyConfig(dyn, data, Collections.emptyMap(), strategyId, chgFileIdMap);
                dynamicObjects.add(dyn);
            }
            // Each entry row becomes one config row. For example, a tab with three field rows
            // yields three rows with the same tactic.
            list.forEach(field -> {
                DynamicObject dyn = serviceHelper.generateEmptyDynamicObject();
                formatStrategyConfig(dyn, data, field, strategyId, chgFileIdMap);
                dynamicObjects.add(dyn);
            });
        });
        // 保存数据 重建新事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 删除该策略下的全部配置后重新保存
                serviceHelper.deleteByFilter(new QFilter[]{new QFilter("chgstrategy", "=", strategyId)});
                serviceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                // On failure the transaction is marked for rollback and the error is rethrown as a
                // KDException, so the save operation fails.
                LOGGER.error("*****PerChg Found Error***** : ", e);
                txHandle.markRollback();
                throw new KDException(e, new ErrorCode("StrategyEditPlugin", e.getMessage()));
            }
        }
        // Sets the status field to "C" after the rows are written.
        this.getModel().setValue("status", "C");
    }

    /**
     * 获取变动策略id
     *
     * @return 变动策略id
     */
    private Long getStrategyId() {
        // An id of 0 marks a strategy not yet stored.
        Long strategyId = (Long) this.getModel().getValue("id");
        if (strategyId == 0) {
            // 尚无主键时生成新的主键id
            Long newStrategyId = ORM.create().genLongId("hpfs_chgstrategy");
            strategyId = newStrategyId;
            this.getModel().setValue("id", newStrategyId);
        }
        return strategyId;
    }

    /**
     * 格式化策略配置信息
     *
     * @param dynamicObject 策略配置信息
     * @param data          变动策略
     * @param field         变动策略字段设置
     * @param strategyId    策略id
     * @param chgFileIdMap  变动策略配置集合 key为当前变动策略
     */
    private void formatStrategyConfig(DynamicObject dynamicObject, Map<String, Object> data, Map<String, Object> field, Long strategyId, Map<Long, Map<String, Long>> chgFileIdMap) {
        // Tab-level values go on every row. The tactic id is read from the cached tactic map.
        dynamicObject.set("chgstrategy", strategyId);
        dynamicObject.set("chgtactic", ((Map) data.get("chgtactic")).get("id"));
        dynamicObject.set("iscorerule", data.get("iscorerule"));
        // A placeholder row has no field settings and no matching old id.
        if (CollectionUtils.isEmpty(field)) {
            return;
        }
        // Entry columns map to row columns: field to chgfile, ismust to required, isedit to
        // editable, flowtype to flowtype.
        dynamicObject.set("chgfile", field.get("field"));
        dynamicObject.set("required", field.get("ismust"));
        dynamicObject.set("editable", field.get("isedit"));
        dynamicObject.set("flowtype", field.get("flowtype"));
        // 如果是任职经历的情况，需用选择的任职经历业务操作
        Map chgObj = (LinkedHashMap)data.get("chgobject");
        // For hrpi_empposorgrel, the tab-level flow type replaces the row's own flow type.
        if (chgObj != null && "hrpi_empposorgrel".equals(chgObj.get("number"))) {
            dynamicObject.set("flowtype", data.get(TATIC_FLOW_TYPE));
        }
        // The value config for a field is kept in the tab map under the field's key. It is put
        // there by closedCallBack or by formatRelatedTactic.
        if (data.get((String) field.get("field")) != null) {
            Map<String, Object> config = (Map<String, Object>) data.get((String) field.get("field"));
            dynamicObject.set("limittype", config.get("limittype"));
            // The config page's valrange key is stored in the valrange_tag column.
            dynamicObject.set("valrange_tag", config.get("valrange"));
            dynamicObject.set("chgtype", config.get("chgtype"));
            dynamicObject.set("val", config.get("val"));
        }
        long tacticId = dynamicObject.getLong("chgtactic");
        String chgFile = dynamicObject.getString("chgfile");
        // 主键赋值
        if (chgFileIdMap.get(tacticId) != null && chgFileIdMap.get(tacticId).get(chgFile) != null) {
            dynamicObject.set("id", chgFileIdMap.get(tacticId).get(chgFile));
        }
    }

    /**
     * 批量获取变动策略中的变动策略配置
     *
     * @param strategyId 变动策略id
     * @return 变动策略下的变动策略配置 key为变动策略id
     */
    private Map<Long, Map<String, Long>> getStrategyConfigCollection(Long strategyId) {
        // Reads the strategy's current rows from the repository. An empty result gives an empty
        // map, so no ids are reused.
        DynamicObject[] configs = ChgStrategyConfigRepository.getInstance().getByStrategyId(strategyId);
        if (configs.length == 0) {
            return Collections.emptyMap();
        }
        // Groups the rows by tactic id.
        Map<Long, List<DynamicObject>> map = Arrays.stream(configs)
                .collect(Collectors.groupingBy(row -> row.getLong("chgtactic")));

        // Within each tactic, field keys must be distinct, because Collectors.toMap throws
        // IllegalStateException on duplicate keys.
        return map.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        row -> row.getValue().stream().collect(Collectors.toMap(p -> p.getString("chgfile"),
                                p -> p.getLong("id")))));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the config page closed without returning a value, and nothing is
        // stored.
        Object data = closedCallBackEvent.getReturnData();
        if (data == null) {
            return;
        }
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "callback")) {
            Map<String, Object> dataReturnMap = (Map<String, Object>) data;
            Map<String, Map<String, Object>> map = SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class);
            String indexCurr = this.getPageCache().get("listboxindex");
            // 获取选中行号
            DynamicObject rowData = getEntitySelectedData();
            String fieldNumber = rowData.getString("field");
            // 缓存
            map.get(indexCurr).put(fieldNumber, dataReturnMap);
            this.getPageCache().put("listboxdata", SerializationUtils.toJsonString(map));
            // 重置状态为编辑状态
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    private Integer getEntitySelectedNumber() {
        // Reads the entry grid's client view state to find the selected row.
        EntryGrid entryGrid = this.getControl("entryentity");
        IClientViewProxy clientViewProxy = entryGrid.getView().getService(IClientViewProxy.class);
        // The selected row comes from the client view state. The result is null when no row is
        // selected, and getEntitySelectedData then returns null.
        return (Integer)((Map) clientViewProxy.getViewState("entryentity")).get("row");
    }

    /**
     * 获取选中行
     * @return 数据
     */
    private DynamicObject getEntitySelectedData() {
        // Returns the entry row at the selected index, or null when no row is selected.
        DynamicObjectCollection originCollection = this.getModel().getEntryEntity("entryentity");
        Integer row = getEntitySelectedNumber();
        return row == null ? null : originCollection.get(row);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new strategy starts with one tab, id "1". The ids that addListBox creates continue
        // from there.
        Listbox listbox = this.getControl("listboxap");
        ListboxItem listboxItem = new ListboxItem("1", CHINESE_TACTIC_ONE);
        List<ListboxItem> itemList = new ArrayList<>();
        itemList.add(listboxItem);
        listbox.addItems(itemList);
        Map<String, Map<String, Object>> map = new HashMap<>();
        itemList.forEach(item -> {
            Map<String, Object> dataMap = new HashMap<>();
            // Every cached field starts as null except entryentity, which starts as an empty
            // collection.
            Arrays.stream(LIST_BOX_FIELD).forEach(field -> dataMap.put(field,
                    HRStringUtils.equals(field, "entryentity") ? new DynamicObjectCollection() : null));
            map.put(item.getId(), dataMap);
        });
        this.getPageCache().put("listboxap", SerializationUtils.toJsonString(itemList));
        this.getPageCache().put("listboxdata", SerializationUtils.toJsonString(map));
        this.getPageCache().put("listboxindex", itemList.get(0).getId());
        // The flow type field stays hidden until an hrpi_empposorgrel change object is chosen.
        this.getView().setVisible(Boolean.FALSE, TATIC_FLOW_TYPE);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows the tactic lookup to tactics with the current change object number and the
        // current stage.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        if (HRStringUtils.equals(key, "chgtactic")) {
            List<QFilter> qFilter = new ArrayList<>();
            Object changeObject = this.getModel().getValue("chgobject");
            if (changeObject != null) {
                qFilter.add(new QFilter("chgobject.number", "=", ((DynamicObject) changeObject).getString("number")));
            }
            String applicableStage = (String) this.getModel().getValue("applicablestage");
            if (HRStringUtils.isNotEmpty(applicableStage)) {
                qFilter.add(new QFilter("applicablestage", "=", applicableStage));
            }
            // With no change object and no stage, the lookup gets no added filters.
            if (!CollectionUtils.isEmpty(qFilter)) {
                beforeF7SelectEvent.setCustomQFilters(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Routes changes of the tab-level fields to their handlers.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "chgtactic":
                tacticChange(e);
                break;
            case "applicablestage":
                // The tactic is cleared only when a stage that was already set changes. Filling an
                // empty stage, as tacticChange does, keeps the tactic.
                String stageOld = (String) e.getChangeSet()[0].getOldValue();
                if (HRStringUtils.isNotEmpty(stageOld)) {
                    this.getModel().setValue("chgtactic", null);
                }
                break;
            case "chgobject":
                changeObjectChange(e);
                break;
            case TATIC_FLOW_TYPE:
                taticFlowTypeChange(e);
                break;
            default:
        }
    }

    /**
     * 变动对象改变
     * @param e 数据变更事件
     */
    private void changeObjectChange(PropertyChangedArgs e) {
        // Clears the tactic only when a change object was already set, so the backfill from
        // tacticChange keeps the chosen tactic.
        DynamicObject dataOld = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject dataNew = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (dataOld != null) {
            this.getModel().setValue("chgtactic", null);
        }
        if (dataNew != null) {
            // Reloads the options of the entry's field combo for the new change object.
            setFieldComboList(dataNew.getString("id"));
        }
        if (dataNew != null && "hrpi_empposorgrel".equals(dataNew.getString("number"))) {
            // The flow type field is visible only for the hrpi_empposorgrel change object, and
            // hidden when the object is cleared.
            this.getView().setVisible(Boolean.TRUE, TATIC_FLOW_TYPE);
        } else {
            this.getView().setVisible(Boolean.FALSE, TATIC_FLOW_TYPE);
        }
    }

    /**
     * 根据实体获取下拉框选项
     * @param entityName 变动对象类型
     */
    private void setFieldComboList(String entityName) {
        // Builds one combo item per field of the entity. The caption is the display name and the
        // value is the field key; duplicates are dropped with distinct.
        List<ComboItem> list = MetadataServiceHelper.getDataEntityType(entityName).getAllFields()
                .entrySet()
                .stream()
                .filter(Objects::nonNull)
                .map(entry -> new ComboItem(entry.getValue().getDisplayName(), entry.getKey()))
                .distinct()
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl("field");
        comboEdit.setComboItems(list);
    }

    /**
     * 任职经历业务操作类型改变
     * @param e 数据变更事件
     */
    private void taticFlowTypeChange(PropertyChangedArgs e) {
        // A new flow type is copied to the entry only for the hrpi_empposorgrel change object, and
        // only when the entry has rows.
        Object taticFlowTypeNew = e.getChangeSet()[0].getNewValue();
        // 同步到分录中
        DynamicObject changeObject = (DynamicObject)this.getModel().getValue("chgobject");
        if (changeObject != null && "hrpi_empposorgrel".equals(changeObject.getString("number"))) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                this.getModel().setValue("flowtype", taticFlowTypeNew);
            }
        }
    }

    /**
     * 策略发生改变
     * @param e 数据变更事件
     */
    private void tacticChange(PropertyChangedArgs e) {
        // Only the first choice of a tactic backfills the form. Replacing one tactic with another
        // leaves the change object and stage alone.
        DynamicObject tacticNew = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject tacticOld = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // 变动对象/阶段 backfill
        if (HRObjectUtils.isEmpty(tacticOld)) {
            DynamicObject changeObject = (DynamicObject) this.getModel().getValue("chgobject");
            if (changeObject == null) {
                // For example, with no change object set, choosing a tactic sets the tactic's
                // change object. changeObjectChange then keeps the tactic, because the old value
                // was null.
                this.getModel().setValue("chgobject", tacticNew.getDynamicObject("chgobject"));
            }
            String stage = (String) this.getModel().getValue("applicablestage");
            if (HRStringUtils.isEmpty(stage)) {
                this.getModel().setValue("applicablestage", tacticNew.get("applicablestage"));
            }
        }
    }

    /**
     * 数据加载完成后，设值
     * @param e 事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loads every config row of this strategy and groups them into one tab per tactic.
        Long strategyId = (Long) this.getModel().getValue("id");
        HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        DynamicObject[] configList =
                strategyConfigHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("chgstrategy", "=", strategyId)});
        Map<DynamicObject, List<DynamicObject>> tacticConfigMap = Arrays.stream(configList)
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("chgtactic")));
        List<DynamicObject> tacticList = new ArrayList<>(tacticConfigMap.keySet());
        // Tabs follow each tactic's "index" value. Tab ids are given as 1, 2, 3 in that order.
        tacticList.sort(Comparator.comparingInt(o -> o.getInt("index")));
        Listbox listbox = this.getControl("listboxap");
        List<ListboxItem> itemList = new ArrayList<>();
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (int i = 0; i < tacticList.size(); i++) {
            DynamicObject tactic = tacticList.get(i);
            List<DynamicObject> strategyConfigList = tacticConfigMap.get(tactic);
            formatRelatedTactic(tactic, strategyConfigList, i, itemList, map);
        }
        // Passes the built items to the list box.
        listbox.addItems(itemList);
        this.getPageCache().put("listboxap", SerializationUtils.toJsonString(itemList));
        this.getPageCache().put("listboxdata", SerializationUtils.toJsonString(map));
        // The first tab starts active.
        this.getPageCache().put("listboxindex", itemList.get(0).getId());
        // 初始化选中第一个
        setPageData(SerializationUtils.fromJsonString(this.getPageCache().get("listboxdata"), Map.class),
                itemList.get(0).getId());
        // 设置字段下拉框之前，需要先取变动对象,从第一个对象里取
        if (this.getModel().getValue("chgobject") != null) {
            setFieldComboList(((DynamicObject)this.getModel().getValue("chgobject")).getString("id"));
        }
        // Leaves the loaded form in edit status.
        this.getView().setStatus(OperationStatus.EDIT);
    }

    /**
     * 格式化变动策略及其配置
     *
     * @param tactic             变动策略
     * @param strategyConfigList 变动策略配置
     * @param index              编号
     * @param itemList           左侧菜单项
     * @param map                分录缓存
     */
    private void formatRelatedTactic(DynamicObject tactic, List<DynamicObject> strategyConfigList, int index, List<ListboxItem> itemList, Map<String, Map<String, Object>> map) {
        // The tab id is the sort position plus one, and the label is the tactic's name.
        ListboxItem listboxItem = new ListboxItem((index + 1) + "", tactic.getString("name"));
        itemList.add(listboxItem);
        // 格式化分录
        Map<String, Object> dataMap = new HashMap<>();
        // 策略级别配置
        dataMap.put("chgobject", tactic.get("chgobject"));
        dataMap.put("applicablestage", tactic.get("applicablestage"));
        dataMap.put("chgtactic", tactic);
        // The core-rule flag is taken from the tactic's first config row.
        dataMap.put("iscorerule", strategyConfigList.get(0).getBoolean("iscorerule"));
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // 构造出任职经历的业务操作字段，再取对应数据
        final Object[] flowType = {null};
        // 分录级别配置
        // 无字段的占位行不作为分录行
        List<DynamicObject> fieldDistinctList = strategyConfigList.stream()
                .filter(config -> HRStringUtils.isNotEmpty(config.getString("chgfile"))).map(config -> {
            DynamicObject dyNew = new DynamicObject(dynamicObjectType);
            dyNew.set("field", config.get("chgfile"));
            dyNew.set("ismust", config.get("required"));
            dyNew.set("isedit", config.get("editable"));
            dyNew.set("flowtype", config.get("flowtype"));
            // The tab-level flow type is the flow type of the first row that has a field.
            if (flowType[0] == null) {
                flowType[0] = config.get("flowtype");
            }
            return dyNew;
        }).distinct().collect(Collectors.toList());
        DynamicObject chgObj = (DynamicObject) tactic.get("chgobject");
        if (chgObj != null && "hrpi_empposorgrel".equals(chgObj.getString("number"))) {
            dataMap.put(TATIC_FLOW_TYPE, flowType[0]);
        }
        dynamicObjectCollection.addAll(fieldDistinctList);
        // Every config row, placeholders included, stores its value limits under its field key.
        // valrange is added only when the row has a tag.
        strategyConfigList.forEach(config -> {
            Map<String, Object> fieldConfigMap = new HashMap<>();
            fieldConfigMap.put("limittype", config.get("limittype"));
            fieldConfigMap.put("chgtype", config.get("chgtype"));
            fieldConfigMap.put("val", config.get("val"));
            if (HRStringUtils.isNotEmpty(config.getString("valrange_tag"))) {
                fieldConfigMap.put("valrange", config.getString("valrange_tag"));
            }
            dataMap.put(config.getString("chgfile"), fieldConfigMap);
        });
        // The entry rows and the field configs share one tab map, which is later keyed by the tab
        // id.
        dataMap.put("entryentity", dynamicObjectCollection);
        map.put(listboxItem.getId(), dataMap);
    }
}
