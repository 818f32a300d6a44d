/*
 * Backs the list of change-guide configurations (hpfs_chgguidebase). beforeDoOperation dispatches
 * by operation key: add, modify, view and duplicate open the hpfs_chgguideconfig form in a new
 * main tab, and one-key export writes insert KSQL for the selected configuration and its related
 * records. showChgGuideRule loads the focused row and passes its references through the "params"
 * custom parameter. closedCallBack refreshes the list when that form returns "1". For export,
 * getConfigRelateEntityMap collects ids for each related entity, one InsertTableInfo gathers every
 * table, and the tables are grouped by database route so that one file is written per route.
 */
package kd.hr.hpfs.formplugin.guide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.repository.perchg.ChgActionRepository;
import kd.hr.hpfs.business.domain.repository.perchg.ChgCategoryRepository;
import kd.hr.hpfs.business.domain.repository.perchg.ChgGuideBaseRepository;
import kd.hr.hpfs.business.domain.repository.perchg.ChgRuleRepository;
import kd.hr.hpfs.business.domain.repository.perchg.ChgStrategyConfigRepository;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.sdk.hr.hpfs.common.InsertTableInfo;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;
import kd.sdk.hr.hpfs.utils.GenerateInsertKSQLUtils;

/**
 * @Description 事务变动配置列表插件
 */
public class ChgGuideBaseListPlugin extends AbstractListPlugin implements ChgConstants {
    private static final Log LOGGER = LogFactory.getLog(ChgGuideBaseListPlugin.class);
    final HRBaseServiceHelper configServiceHelper = new HRBaseServiceHelper("hpfs_chgguidebase");
    /**
     * These are the reference fields of a configuration whose target records are exported with it;
     * a field is skipped when the configuration's type lacks it.
     */
    static final List<String> GUIDE_BASE_FIELD = Arrays.asList("chgevent", "chgcategory", "chgaction", "chgrule");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // modify and view cancel the default operation because showChgGuideRule opens the config
        // form itself. addnew and a single-row duplicate let it continue.
        switch (key) {
            case "addnew":
                this.add();
                break;
            case "modify":
                this.modify(args);
                args.setCancel(true);
                break;
            case "view":
                this.view(args);
                args.setCancel(true);
                break;
            case "duplicate":
                this.duplicate(args);
                break;
            // Export does not cancel the operation, not even when it only showed the multi-row
            // tip.
            case "onekeyexport":
                this.onkeyexport(args);
                break;
            default:
                break;
        }
    }

    /**
     * Exports one selected configuration only; with more than one row it just shows a tip. The
     * configuration table carries its own ids plus its entry row ids from configEntryidStrs, while
     * each related entity is added with its record ids and no entry ids.
     */
    private void onkeyexport(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = ((FormOperate) args.getSource()).getListSelectedData();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量导出预置数据，请重新选择。", "ChgGuideBaseListPlugin_1", "hr-hpfs-formplugin"));
            return;
        }
        DynamicObject[] selectConfig = ChgGuideBaseRepository.getInstance().loadDynamicObjectArray(selectedRows.getPrimaryKeyValues());
        // When the selected keys load no records, nothing is exported and the case is only logged.
        if (Objects.isNull(selectConfig) || selectConfig.length == 0) {
            LOGGER.error("onkeyexport selectConfig is empty");
            return;
        }
        List<String> configEntryidStrs = new ArrayList<>();
        Map<String, List<Long>> relateEntityMap = getConfigRelateEntityMap(selectConfig, configEntryidStrs);
        // The primary keys are turned into strings because InsertTableInfo takes string id arrays.
        String[] idsStr = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(id -> id.toString()).toArray(String[]::new);
        // 配置表
        InsertTableInfo insertTableInfo = new InsertTableInfo(idsStr, configEntryidStrs.toArray(new String[configEntryidStrs.size()]), EntityMetadataCache.getDataEntityType("hpfs_chgguidebase"));
        // 其余表
        relateEntityMap.forEach(
            (key, idList) -> {
                String[] tmpIds = idList.stream().map(id -> id.toString()).toArray(String[]::new);
                InsertTableInfo tmpTableInfo = new InsertTableInfo(tmpIds, null, EntityMetadataCache.getDataEntityType(key));
                // Each related table's infos are merged into the root, so the grouping below sees
                // the configuration table and every related table together.
                insertTableInfo.addToAllInseartTableInfos(tmpTableInfo.getAllInseartTableInfos());
            });
        //按路由分组
        Map<String, List<InsertTableInfo>> insertTableInfoByDBRoute = insertTableInfo.getAllInseartTableInfos().stream().collect(Collectors.groupingBy(InsertTableInfo::getRoute));
        // One file is written per route. For a route R the name is R_hpfs_chgguidebase_ followed
        // by yyyyMMddHHmmss and .sql. A failure on one route is logged and shown to the user, but
        // the remaining routes are still tried.
        insertTableInfoByDBRoute.forEach(
            (dbroute, insertTableInfos) -> {
                try {
                    String sqlFileName = String.format("%s_%s_%s.sql", dbroute, "hpfs_chgguidebase",
                        new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                    GenerateInsertKSQLUtils.exportFile(this.getView(), GenerateInsertKSQLUtils.generateInsertKsql(insertTableInfos), sqlFileName);
                } catch (Exception ex) {
                    LOGGER.error("export error, the exception is ", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("导出预置数据失败。", "ChgGuideBaseListPlugin_4", "hr-hpfs-formplugin"));
                }
            }
        );
    }

    /**
     * Fills configEntryidStrs with the entry row ids of every given configuration and returns a
     * map from entity name to the ids of records to export with them. Direct references are
     * gathered in the loop first. The category, rule and action ids found there then pull in
     * strategies, action types, tactics and actions, so those lookups must run after the loop.
     */
    private Map<String, List<Long>> getConfigRelateEntityMap(DynamicObject[] selectConfig, List<String> configEntryidStrs) {
        Map<String, List<Long>> relateEntityMap = new HashMap<>();
        // Properties come from the first configuration only, so all elements are expected to share
        // its type.
        DataEntityPropertyCollection properties = selectConfig[0].getDynamicObjectType().getProperties();
        for (DynamicObject config : selectConfig) {
            // 获取guidebaseentity关联信息
            DynamicObjectCollection entryenties = config.getDynamicObjectCollection("entryentity");
            if (!Objects.isNull(entryenties) && entryenties.size() > 0) {
                entryenties.stream().forEach(entryentity -> configEntryidStrs.add(entryentity.getString("id")));
                List<Long> plugins = entryenties.stream().map(entryentity -> entryentity.getLong("plugin_id")).collect(Collectors.toList());
                // put replaces the list, so the map keeps the plugin ids of the last configuration
                // that has entries.
                relateEntityMap.put("hpfs_chgplugin", plugins);
            }
            // 处理和配置直接关联的数据
            GUIDE_BASE_FIELD.stream().filter(field -> properties.containsKey(field))
                            .forEach(field -> add2RelateMap(relateEntityMap, config.getDynamicObject(field)));
        }
        // 业务活动规则
        List<Long> chgCategoryIds = relateEntityMap.get("hpfs_chgcategory");
        if (!Objects.isNull(chgCategoryIds) && chgCategoryIds.size() > 0) {
            DynamicObject[] chgStrategyDys = ChgStrategyConfigRepository.getInstance().getByChgCategoryIds(chgCategoryIds);
            List<Long> strategyIds = Arrays.stream(chgStrategyDys).map(chgstrategy -> chgstrategy.getLong("id")).collect(Collectors.toList());
            // The same strategy ids are also registered under hpfs_affstrategyentry, so the
            // strategies' affected-row data is exported too.
            relateEntityMap.put("hpfs_chgstrategy", strategyIds);
            // 业务活动规则_影响行
            relateEntityMap.put("hpfs_affstrategyentry", strategyIds);

            DynamicObject[] categoryDys = ChgCategoryRepository.getInstance().loadDynamicObjectArray(chgCategoryIds.toArray());
            // Each category contributes its action type id, and ids are not deduplicated, so two
            // categories with the same type list it twice.
            List<Long> actionTypeIds = Arrays.stream(categoryDys).map(categoryDy -> categoryDy.getLong("actiontype_id")).collect(Collectors.toList());
            relateEntityMap.put("hbss_actiontype", actionTypeIds);
        }

        //业务策略
        List<Long> chgruleIds = relateEntityMap.get("hpfs_chgrule");
        if (!Objects.isNull(chgruleIds) && chgruleIds.size() > 0) {
            DynamicObject[] ruleDys = ChgRuleRepository.getInstance().loadDynamicObjectArray(chgruleIds.toArray());
            // Tactic ids come from the customentryentity rows of every rule. Collecting them into
            // a Set removes repeats: two rules both pointing at tactic 7 yield a single id.
            Set<Long> chgtacticIds = Arrays.asList(ruleDys).stream().flatMap(rule -> rule.getDynamicObjectCollection("customentryentity").stream().map(entry -> entry.getLong("chgtactic_id"))).collect(Collectors.toSet());
            relateEntityMap.put("hpfs_chgtactic", new ArrayList<>(chgtacticIds));
        }

        // 业务策略操作
        List<Long> chgActionIds = relateEntityMap.get("hpfs_chgaction");
        if (!Objects.isNull(chgActionIds) && chgActionIds.size() > 0) {
            DynamicObject[] actionDys = ChgActionRepository.getInstance().loadDynamicObjectArray(chgActionIds.toArray());
            // Each change action contributes the id of its action reference to hbss_action.
            List<Long> actionIds = Arrays.stream(actionDys).map(actionDy -> actionDy.getLong("action_id")).collect(Collectors.toList());
            relateEntityMap.put("hbss_action", new ArrayList<>(actionIds));
        }
        return relateEntityMap;
    }


    /**
     * Groups the id of dy under its entity type name and creates the list on first use. A null dy
     * (an empty reference) is skipped. Duplicate ids are kept.
     */
    private void add2RelateMap(Map<String, List<Long>> relateEntityMap, DynamicObject dy) {
        if (Objects.isNull(dy)) {
            return;
        }
        String entityName = dy.getDynamicObjectType().getName();
        List<Long> idList = relateEntityMap.get(entityName);
        if (Objects.isNull(idList)) {
            idList = new ArrayList<>();
            relateEntityMap.put(entityName, idList);
        }
        idList.add(dy.getLong("id"));
    }

    /**
     * 新增配置
     */
    private void add() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hpfs_chgguideconfig");
        showParameter.setCustomParam("index", "1");
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The "addnew" callback id sends the value returned by the config form to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCaption(new LocaleString(this.getAddNewStatusTitle()).toString());
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object dataReturn = closedCallBackEvent.getReturnData();
        String data;
        switch (actionId) {
            case "addnew":
            case "modify":
                // The returned data is expected to be a String or null for these two callback ids.
                data = (String) dataReturn;
                if (HRStringUtils.equals(data, "1")) {
                    ((ListView) this.getView()).refresh();
                }
                break;
            default:
                break;
        }
    }

    private void modify(BeforeDoOperationEventArgs args) {
        this.showChgGuideRule(args, OperationStatus.EDIT, false);
    }

    private void view(BeforeDoOperationEventArgs args) {
        this.showChgGuideRule(args, OperationStatus.VIEW, false);
    }

    private void duplicate(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection collection = ((FormOperate) args.getSource()).getListSelectedData();
        if (collection.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "ChgGuideBaseListPlugin_0", "hr-hpfs-formplugin"));
            args.setCancel(true);
            return;
        }
        this.showChgGuideRule(args, OperationStatus.ADDNEW, true);
    }

    /**
     * Opens hpfs_chgguideconfig for the focused row, not the whole selection. The params map
     * carries the ids of the category, rule, bill source and action, the plugin entry rows, the
     * carrier and the number. The name is added only when not duplicating, while isDuplicate "1"
     * marks a copy.
     */
    private void showChgGuideRule(BeforeDoOperationEventArgs args, OperationStatus status, boolean isDuplicate) {
        // The focused row's primary key is cast to Long, so list keys must be of that type.
        Long basicConfigRuleId = (Long) ((FormOperate) args.getSource()).getListFocusRow().getPrimaryKeyValue();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hpfs_chgguideconfig");
        showParameter.setCustomParam("guideBaseId", basicConfigRuleId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgguidebase");
        DynamicObject dyn = serviceHelper.loadSingle(basicConfigRuleId);
        Map<String, Object> map = new HashMap(16);
        map.put("chgCategoryId", dyn.getLong("chgcategory.id"));
        map.put("chgRuleId", dyn.getLong("chgrule.id"));
        map.put("billSource", dyn.getString("billsource.id"));
        map.put("chgActionId", dyn.getLong("chgaction.id"));
        DynamicObjectCollection pluginCollection = dyn.getDynamicObjectCollection("entryentity");
        // Each entry's plugin reference is replaced by its bare id before the collection is handed
        // to the form.
        pluginCollection.forEach(row -> row.set("plugin", row.getLong("plugin.id")));
        map.put("pluginCollection", pluginCollection);
        map.put("chgGuideBaseId", basicConfigRuleId);
        String carrier = dyn.getString("carrier");
        // An empty carrier falls back to the bill carrier code.
        map.put("carrier", HRStringUtils.isEmpty(carrier) ? ChgCarrierEnum.CARRIER_BILL.getCode() : carrier);
        map.put("number", dyn.getString("number"));
        if (!isDuplicate) {
            map.put("name", dyn.get("name"));
        } else {
            map.put("isDuplicate", "1");
        }
        showParameter.setCustomParam("params", map);
        boolean issys = dyn.getBoolean("issyspreset");
        // System-preset configurations open read-only for modify and view, but duplicating one
        // still opens an editable new form. For example, with issyspreset true, EDIT becomes VIEW,
        // while duplicate keeps ADDNEW.
        if (issys && !isDuplicate) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(status);
        }
        if (status == OperationStatus.ADDNEW) {
            showParameter.setCaption(new LocaleString(this.getAddNewStatusTitle()).toString());
        } else if (!StringUtils.isEmpty(dyn.getString("name"))) {
            String title = String.format(Locale.ROOT, ResManager.loadKDString("事务变动配置-%s", "ChgGuideBaseListPlugin_3", "hr-hpfs-formplugin"), dyn.getString("name"));
            showParameter.setCaption(new LocaleString(title).toString());
        }
        // Modify, view and duplicate all share the "modify" callback id, so each of them can
        // trigger a refresh.
        showParameter.setCloseCallBack(new CloseCallBack(this, "modify"));
        this.getView().showForm(showParameter);
    }

    private String getAddNewStatusTitle() {
        return ResManager.loadKDString("新增事务变动配置", "ChgGuideBaseListPlugin_2", "hr-hpfs-formplugin");
    }
}
