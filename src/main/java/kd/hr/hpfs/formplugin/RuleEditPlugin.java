/*
 * Edit plugin for a change rule. When the rule's action changes, it rebuilds the tactic entry from
 * the strategy linked to the action's category. Each tactic's configuration is held as JSON in the
 * page cache under "data", keyed by the tactic id as a string. afterLoadData fills that cache from
 * saved rows, activeConfig sends one tactic's entry to a modal config form, and closedCallBack
 * stores what the modal returns. On save, the cache is flattened into hpfs_chgconfigentry rows.
 * They replace the rule's old rows in a new transaction, so the cache must hold every tactic's
 * data before saving.
 */
package kd.hr.hpfs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.common.constants.ChgRuleConstants;
import kd.hr.hpfs.common.constants.ChgStrategyConstants;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/*
    变动规则配置界面
 */
public class RuleEditPlugin extends HRDataBaseEdit implements ChgConstants, ChgRuleConstants, ChgStrategyConstants {

    private static final Log LOGGER = LogFactory.getLog(RuleEditPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 字段改变事件
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "chgaction")) {
            // 联动更新变动策略
          changeAction(e);
        }
    }

    private void changeAction(PropertyChangedArgs e){
        // Only the first change row is used. Its new value is the selected action object, or null
        // when the action is cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();

        DynamicObject billObj = this.getModel().getDataEntity(true);
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get("entryentity");
        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValue(billObj);
        // Old tactic rows are removed and the grid is refreshed before anything else. A cleared
        // action therefore leaves an empty entry and a null strategy.
        rows.clear();
        this.getView().updateView("entryentity");

        if (newValue == null) {
            this.getModel().setValue("chgstrategy", null);
            return;
        }

        // 更新变动策略子表(策略明细)
        this.updateTacticCollByAction(newValue, rows);
    }

    private void updateTacticCollByAction(Object newValue, DynamicObjectCollection rows){
        // 获取变动分类
        Long category = ((DynamicObject)newValue).getDynamicObject("chgcategory").getLong("id");
        // 获取对应的变动策略
        HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hpfs_chgstrategy");
        DynamicObject strategy = strategyHelper.loadDynamicObject(new QFilter[]{new QFilter("chgcategory", "=", category)});
        this.getModel().setValue("chgstrategy", strategy);
        // 分类没有变动策略时不生成策略明细
        if (strategy == null) {
            return;
        }
        // 获取策略明细
        HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        DynamicObject[] strategyConfig = strategyConfigHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("chgstrategy", "=", strategy.get("id"))});
        // One entry row per distinct tactic, in first-seen order. For example, strategy rows
        // pointing at tactics A, B, A give rows A and B.
        List<DynamicObject> tacticList = Arrays.stream(strategyConfig).map(row -> row.getDynamicObject("chgtactic"))
                .distinct().collect(Collectors.toList());

        DynamicObjectCollection originCollection = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        tacticList.forEach(row -> {
            // New rows are made through the model's entry collection and gathered separately. rows
            // is then cleared and refilled with exactly those rows before the grid refresh.
            DynamicObject dynamicObject = originCollection.addNew();
            dynamicObject.set("tactic", row);
            collection.add(dynamicObject);
        });
        rows.clear();
        rows.addAll(collection);
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Runs before the named operation executes, so the save branch writes the config rows
        // ahead of the platform's own save.
        switch (key) {
            case "activeconfig":
                // 打开配置页面
                activeConfig();
                break;
            case "save":
                saveRuleConfig();
                break;
            case "tacticdel":
                delRuleTactic();
                break;
            default:
                break;
        }
    }

    private void activeConfig() {
        // 同步状态
        this.getModel().setValue("status", this.getView().getFormShowParameter().getStatus().getValue());

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // 设置打开方式和地址
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("hpfs_chgruleconfig");
        baseShowParameter.setBillStatus(BillOperationStatus.EDIT);// 操作状态
        Map<String, Object> map = new HashMap<>();
        // Requires a strategy to be set and a row to be selected. Both ids are passed as strings.
        map.put("chgstrategy", ((DynamicObject) this.getModel().getValue("chgstrategy")).getLong("id") + "");
        Long tacticId = ((DynamicObject) this.getEntitySelectedData().get("tactic")).getLong("id");
        map.put("chgtactic", tacticId + "");

        // The stored map for the selected tactic, if any, goes to the modal as "data". The lookup
        // uses the string id because the cache keys are written that way.
        if (this.getPageCache().get("data") != null) {
            Map<String, Map<String, Object>> tacticDataMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("data"), Map.class);
            map.put("data", tacticDataMap.get(tacticId + ""));
        }
        baseShowParameter.setCustomParam("params", map);
        // The "callback" action id is the one closedCallBack checks to store the modal's result.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        this.getView().showForm(baseShowParameter);
    }

    private void delRuleTactic(){
        int index = this.getEntitySelectedNumber();
        DynamicObjectCollection originCollection = this.getModel().getEntryEntity("entryentity");
        DynamicObject entry = originCollection.get(this.getEntitySelectedNumber());
        boolean isCoreRule = entry.getBoolean("iscorerule");
        // Rows flagged iscorerule stay in place and only a tip is shown.
        if (isCoreRule) {
            this.getView().showTipNotification(ResManager.loadKDString("核心规则不允许删除。",
                    "RuleEditPlugin_0",
                    "hr-hpfs-formplugin"));
            return;
        }

        // The row is removed by grid index. The model is reset and its cache updated so the
        // removal holds.
        originCollection.remove(index);
        this.getModel().setValue("entryentity", originCollection);
        this.getModel().updateCache();
    }

    private void saveRuleConfig() {
        Long ruleId = (Long) this.getModel().getValue("id");
        // An id of 0 means the rule has never been saved. A new id is generated here so config
        // rows can reference it before the rule record exists.
        if (ruleId == 0) {
            ruleId = ORM.create().genLongId("hpfs_chgrule");
            this.getModel().setValue("id", ruleId);
        }

        DynamicObjectCollection tactics = this.getModel().getEntryEntity("entryentity");
        HRBaseServiceHelper ruleConfigHelper = new HRBaseServiceHelper("hpfs_chgconfigentry");

        List<DynamicObject> ruleConfigs = formatDyn2Save(tactics, ruleConfigHelper, ruleId);

        // Runs in its own transaction. All existing config rows for the rule are deleted and the
        // new set saved. If the cache has no "data", the delete still runs and nothing is saved.
        // Any runtime failure rolls back both steps and is rethrown with this class's name as the
        // error code.
        try (TXHandle h = TX.requiresNew()) {
            try {
                ruleConfigHelper.deleteByFilter(new QFilter[]{new QFilter("chgrule", "=", ruleId)});
                ruleConfigHelper.save(ruleConfigs.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                LOGGER.error("*****PerChg Found Error***** : ", e);
                h.markRollback();
                throw new KDException(e, new ErrorCode(RuleEditPlugin.class.getSimpleName(), e.getMessage()));
            }
        }
        // Marks the rule status "C" once the config rows are stored.
        this.getModel().setValue("status", "C");
    }

    private List<DynamicObject> formatDyn2Save(DynamicObjectCollection tactics, HRBaseServiceHelper ruleConfigHelper, Long ruleId) {
        List<DynamicObject> ruleConfigs = new ArrayList<>();

        String data = this.getPageCache().get("data");
        if (data == null) {
            return Collections.emptyList();
        }
        // The JSON keys come back as strings, so the lookup below uses the tactic id as a string,
        // matching how closedCallBack and cacheRuleConfigData write them.
        Map<Long, Map<String, Object>> tacticMap = (Map<Long, Map<String, Object>>) SerializationUtils.fromJsonString(data, Map.class);
        tactics.forEach(tactic -> {
            String tacticId = tactic.getDynamicObject("tactic").getLong("id") + "";
            // Tactics in the entry that have no cached configuration produce no rows and are not
            // saved.
            if (!tacticMap.containsKey(tacticId)) {
                return;
            }
            Map<String, Object> ruleConfigMap = tacticMap.get(tacticId);
            List<Map<String, Object>> fields = (List<Map<String, Object>>) ruleConfigMap.get("fields");
            // 变动规则下的变动策略没有配置任何变动项
            if (CollectionUtils.isEmpty(fields)) {
                DynamicObject ruleConfig = formatRuleConfigDyn(ruleConfigHelper, ruleId, ruleConfigMap, Collections.emptyMap());
                ruleConfigs.add(ruleConfig);
                return;
            }
            // 变动项不为空
            fields.forEach(field -> {
                DynamicObject ruleConfig = formatRuleConfigDyn(ruleConfigHelper, ruleId, ruleConfigMap, field);
                ruleConfigs.add(ruleConfig);
            });
        });
        return ruleConfigs;
    }

    /**
     * Each row stores the rule id, the tactic and the mapping plan, plus one field's settings when
     * a field map is given. The keys read here match those written by formatFieldDataMap. Its
     * iscorerule and checkbox entries are not copied.
     */
    private DynamicObject formatRuleConfigDyn(HRBaseServiceHelper ruleConfigHelper, Long ruleId, Map<String, Object> ruleConfigMap, Map<String, Object> field) {
        DynamicObject ruleConfig = ruleConfigHelper.generateEmptyDynamicObject();
        ruleConfig.set("chgrule", ruleId);
        ruleConfig.set("chgtactic", ruleConfigMap.get("tactic"));
        ruleConfig.set("filemapping", ruleConfigMap.get("mapping"));
        // 变动项为空，说明对应策略没有相应的变动项，只保存变动规则id、变动策略id、映射表
        if (CollectionUtils.isEmpty(field)) {
            return ruleConfig;
        }
        ruleConfig.set("chgfile", field.get("field"));
        ruleConfig.set("chgtype", field.get("chgType"));
        ruleConfig.set("entitysource", field.get("entitySource"));
        ruleConfig.set("fieldsource", field.get("fieldSource"));
        ruleConfig.set("valrange_tag", field.get("valrange"));
        ruleConfig.set("val", field.get("val"));
        return ruleConfig;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object dataReturned = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Only the config modal's callback with returned data is handled. A modal closed without
        // data leaves the cache unchanged.
        if (HRStringUtils.equals(actionId, "callback") && dataReturned != null) {
            Map<String, Object> dataReturnedMap = (Map<String, Object>) dataReturned;
            // The returned map must carry its tactic id as a Long under "tactic". The whole map
            // then replaces any earlier entry for that tactic.
            Long tacticId = (Long) dataReturnedMap.get("tactic");
            Map<Long, Map<String, Object>> tacticDataMap = new HashMap<>();
            if (this.getPageCache().get("data") != null) {
                tacticDataMap = (Map<Long, Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("data"), Map.class);
            }
            ((Map) tacticDataMap).put(tacticId + "", dataReturnedMap);
            this.getPageCache().put("data", SerializationUtils.toJsonString(tacticDataMap));
        }
    }

    /**
     * The currently selected row of the tactic entry, found by the index from
     * getEntitySelectedNumber.
     */
    private DynamicObject getEntitySelectedData() {
        DynamicObjectCollection originCollection = this.getModel().getEntryEntity("entryentity");
        return originCollection.get(this.getEntitySelectedNumber());
    }

    /**
     * 获得当前选中的单据行
     */
    private Integer getEntitySelectedNumber() {
        EntryGrid entryGrid = this.getControl("entryentity");
        IClientViewProxy clientViewProxy = entryGrid.getView().getService(IClientViewProxy.class);
        // The selected index is read from the client's view state of the grid, under its "row"
        // value.
        return (Integer) ((Map) clientViewProxy.getViewState("entryentity")).get("row");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 获取自定义变动策略
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("customentryentity");
        DynamicObjectCollection custom = new DynamicObjectCollection();
        // 获取配置好的变动策略
        DynamicObjectCollection config = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> tacticList = new ArrayList<>();

        // 分离已配置变动策略和未配置变动策略
        dynamicObjectCollection.forEach(row -> {
            if (HRStringUtils.equals(row.getString("isconfigured"), "1")) {
                custom.add(row);
            } else {
                tacticList.add(row.getDynamicObject("chgtactic"));
            }
        });


        tacticList.stream().distinct().forEach(row -> {
            DynamicObject newDy = config.addNew();
            newDy.set("tactic", row);
        });

        // After this, the custom entry holds only the configured rows. The cache is then built
        // from the collection that was read at the start.
        this.getModel().setValue("customentryentity", custom);
        this.cacheRuleConfigData(dynamicObjectCollection);
        // 会默认将changeset里的触发变动的字段的属性改变
        this.getModel().setDataChanged(false);
    }

    /**
     * Nothing is cached when there are no rows, so save later writes no rows unless the modal adds
     * data.
     */
    private void cacheRuleConfigData(DynamicObjectCollection dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // Groups rows by tactic id. For example, rows (tactic 5, field a), (5, b) and (7, c)
        // become {"5": {tactic 5, fields [a, b]}, "7": {tactic 7, fields [c]}}.
        Map<Long, List<DynamicObject>> configMapByTactic = dynamicObjectCollection.stream()
                .collect(Collectors.groupingBy(row -> row.getLong("chgtactic_id")));


        Map<String, Map<String, Object>> tacticDataMap = configMapByTactic.entrySet().stream().collect(Collectors.toMap(row -> row.getKey() + "", entry -> {
            Map<String, Object> data = new HashMap<>(3);
            data.put("tactic", entry.getKey());

            // The mapping plan comes from the first row of each group. It is left out when that
            // row has none.
            Object mappingPlan = entry.getValue().get(0).get("filemapping_id");
            if (mappingPlan != null) {
                data.put("mapping", mappingPlan);
            }

            List<Map<String, Object>> fields = entry.getValue().stream().map(this::formatFieldDataMap).collect(Collectors.toList());
            data.put("fields", fields);

            return data;
        }));

        this.getPageCache().put("data", SerializationUtils.toJsonString(tacticDataMap));
    }


    private Map<String, Object> formatFieldDataMap(DynamicObject config) {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("field", config.getString("chgfile"));
        fieldMap.put("chgType", config.getString("chgtype"));
        fieldMap.put("entitySource", config.get("entitysource"));
        fieldMap.put("fieldSource", config.get("fieldsource"));
        fieldMap.put("valrange", config.get("valrange_tag"));
        fieldMap.put("val", config.get("val"));
        fieldMap.put("iscorerule", config.get("iscorerule"));
        // checkbox is "1" when the row has an entity source and "0" when it does not.
        if (HRStringUtils.isNotEmpty(config.getString("entitysource"))) {
            fieldMap.put("checkbox", "1");
        } else {
            fieldMap.put("checkbox", "0");
        }
        return fieldMap;
    }
}
