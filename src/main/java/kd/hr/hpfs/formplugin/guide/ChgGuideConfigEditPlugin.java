/*
 * Drives a three-step wizard that edits a change guide. Step 1 collects carrier, bill source,
 * category, name and plugin rows. Step 2 shows the tactics that apply before and after the change,
 * taken from the category's strategy, from a saved rule and from manual picks. Step 3 embeds a
 * child page that edits the rule configs and performs the save. Wizard state lives in the page
 * cache as JSON strings (strategyTactics, strategyTacticIds, strategyTacticExcludeIds, addTactics,
 * addTacticIds, ruleConfigs, pluginParam, extraTacticMapping); step changes, list picks, deletions
 * and property edits write it, and the step 3 parameters are built from it. The step 3 page is
 * opened once, guarded by the step3 flag, and most actions that change tactics, carrier or
 * category clear that flag so the page is rebuilt.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.business.domain.repository.RepositoryUtils;
import kd.hr.hpfs.business.domain.repository.perchg.ChgMappingRepository;
import kd.hr.hpfs.business.domain.repository.perchg.ChgTacticRepository;
import kd.hr.hpfs.common.constants.ChgGuideConstants;
import kd.hr.hpfs.common.enums.ChgCarrierEnum;
import kd.hr.hpfs.common.enums.ChgPluginOccasionEnum;
import kd.hr.hpfs.common.enums.ChgTacticApplicableStageEnum;
import kd.hr.hpfs.formplugin.service.ChgNameValidateService;

/**
 * 指南配置编辑
 */
public class ChgGuideConfigEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ChgGuideConstants {
    /**
     * Plugin-row fields that initPluginCollection copies one-to-one from each incoming
     * pluginCollection item into a new entry row; the plugin reference itself is not among them
     * because it goes into plugin_id instead.
     */
    static final String[] basicFieldArr = new String[]{"ispreset", "isinterrupted", "seq", "id"};
    private static final Log LOGGER = LogFactory.getLog(ChgGuideConfigEditPlugin.class);

    /**
     * Hooks the delete buttons of the before and after tactic panels to click, and routes the F7
     * lookups of billsource, chgcategory and plugin through beforeF7Select on this instance so
     * each can get its own filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("deltacticbefore", "deltacticafter");
        BasedataEdit billSource = this.getControl("billsource");
        billSource.addBeforeF7SelectListener(this);
        BasedataEdit category = this.getControl("chgcategory");
        category.addBeforeF7SelectListener(this);
        BasedataEdit plugin = this.getControl("plugin");
        plugin.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only keys containing "del" pass: "deltacticafter" loses three characters when "del" is
        // stripped, so the lengths differ. After delTactic edits the caches, the view and the
        // before/after panels are refreshed, the step3 flag is cleared so the rule page is rebuilt
        // with the new tactic set, and the model is marked dirty so closing prompts.
        if (key.replace("del", "").length() != key.length()) {
            this.delTactic(evt);
            this.getView().updateView();
            this.setPanel();
            this.getPageCache().remove("step3");
            this.getModel().setDataChanged(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Each wizard button or toolbar operation maps by operate key to its handler; both finish
        // keys share one save path and unknown keys are ignored.
        switch (key) {
            case "step1to2":
                this.step1to2();
                break;
            case "step2to3":
                this.step2to3();
                break;
            case "step1to3":
                this.step1to3();
                break;
            case "step2to1":
                this.step2to1();
                break;
            case "step3to2":
                this.step3to2();
                break;
            case "step3to1":
                this.step3to1();
                break;
            case "addtactic":
                this.addTactic();
                break;
            case "finishadd":
            case "finishupdate":
                this.finish();
                break;
            case "apiinfo":
                this.showApiInfo();
                break;
            case "pluginparam":
                this.showPluginParam();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the modal parameter editor for the plugin on the current entry row. Existing
     * parameters are looked up in the pluginParam cache by plugin number and passed in; what the
     * editor returns is stored by pluginParamCallBack under the same number. The modal takes this
     * form's status so it follows view or edit mode.
     */
    private void showPluginParam() {
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection pluginEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject plugin = pluginEntity.get(row);
        DynamicObject pluginDyn = plugin.getDynamicObject("plugin");
        // A row without a plugin has no number to key its parameters by, so the editor is not
        // opened.
        if (pluginDyn == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择插件再填写插件参数配置。",
                    "ChgGuideConfigEditPlugin_15", "hr-hpfs-formplugin"));
            return;
        }
        String pluginNumber = plugin.getString("plugin.number");
        String pluginParamStr = this.getPageCache().get("pluginParam");
        // An empty cache yields an empty map, so a plugin that was never cached gets a null params
        // list.
        Map<String, List<Map<String, String>>> pluginParamMap = HRStringUtils.isEmpty(pluginParamStr) ?
                new HashMap<>(16) :
                SerializationUtils.fromJsonString(this.getPageCache().get("pluginParam"), Map.class);
        List<Map<String, String>> pluginParams = pluginParamMap.get(pluginNumber);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hpfs_chgguidepluginparam");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "pluginParam"));
        formShowParameter.setCustomParam("params", pluginParams);
        formShowParameter.setCustomParam("pluginNumber", pluginNumber);
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a sample JSON of the arguments the action execution API takes and shows it in a
     * modal. Most values are localized descriptions rather than real ids; chgActionId holds a real
     * value only when the form has custom params and is not in add-new status, and is null
     * otherwise.
     */
    private void showApiInfo() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> params = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");
        Long chgActionId = params != null && operationStatus.getValue() != OperationStatus.ADDNEW.getValue() ? Long.valueOf(params.get("chgActionId") + "") : null;
        String ruleConfigs = this.getPageCache().get("ruleConfigs");
        List<Map<String, Object>> ruleConfigMap = ruleConfigs == null ? new ArrayList<>() : SerializationUtils.fromJsonString(ruleConfigs, List.class);
        // Every rule config row with a non-empty rpcparam becomes a valueMap key with fixed
        // placeholder text. toMap needs those rpcparam values to be distinct; a repeated one
        // raises IllegalStateException. With no cached ruleConfigs the map is empty.
        Map<Object, Object> valueMap = ruleConfigMap.stream()
                .filter(row -> HRStringUtils.isNotEmpty((String) row.get("rpcparam"))) // 存在rpc参数的配置
                .collect(Collectors.toMap(row -> row.get("rpcparam"), row -> "value from api"));
        Map<String, Object> chgActionExecuteMap = new HashMap<>();
        chgActionExecuteMap.put("personId", ResManager.loadKDString("自然人id", "ChgGuideConfigEditPlugin_9",
                "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("employeeId", ResManager.loadKDString("企业人id", "ChgGuideConfigEditPlugin_10",
                "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("cmpEmpId",
                ResManager.loadKDString("所属管理范围(公司人)id", "ChgGuideConfigEditPlugin_11", "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("depEmpId", ResManager.loadKDString("组织人(部门人)id", "ChgGuideConfigEditPlugin_12",
                "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("erManFileId", ResManager.loadKDString("档案id", "ChgGuideConfigEditPlugin_13",
                "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("chgActionId", chgActionId);
        chgActionExecuteMap.put("effectTime", ResManager.loadKDString("业务生效时间", "ChgGuideConfigEditPlugin_14",
                "hr-hpfs-formplugin"));
        chgActionExecuteMap.put("valueMap", valueMap);
        // A fixed sample entry showing the shape of scheduleIdsMap: an entity number mapped to a
        // list of ids.
        Map<String, List<Long>> scheduleIdsMap = new HashMap<>();
        scheduleIdsMap.computeIfAbsent("hrpi_example", list -> new ArrayList<>()).add(1010L);
        chgActionExecuteMap.put("scheduleIdsMap", scheduleIdsMap);
        String apiInfo = SerializationUtils.toJsonString(chgActionExecuteMap);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hpfs_chgguideapiinfo");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("apiinfo", apiInfo);
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only panel visibility changes; the caches stay as they are until step1to2 rebuilds them on
     * the next forward move.
     */
    private void step2to1() {
        this.setStepVisible(false, "2");
        this.setStepVisible(true, "1");
    }

    private void step3to2() {
        this.setStepVisible(false, "3");
        this.setStepVisible(true, "2");
    }

    /**
     * Goes back in two hops so the step 3 and step 2 panels both end hidden; the step 3 child page
     * and its flag are left untouched.
     */
    private void step3to1() {
        this.step3to2();
        this.step2to1();
    }

    /**
     * Removes the tactic selected in the clicked panel's list from the wizard caches. The list key
     * comes from the button key, e.g. deltacticbefore → billtacticbefore, and the first element of
     * the first selected row in that list's client view state is taken as the tactic id, so a row
     * must be selected. A strategy tactic moves from strategyTacticIds to
     * strategyTacticExcludeIds. An additional tactic is only dropped from addTacticIds; its
     * addTactics entry stays, but setAddConfig2Rule skips it.
     */
    private void delTactic(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IClientViewProxy clientViewProxy = control.getView().getService(IClientViewProxy.class);
        List<String> tactic = (List<String>) ((List<?>) ((Map<?, ?>) clientViewProxy.getViewState(
                key.replace("del", "bill"))).get("selDatas")).get(0);
        String tacticId = tactic.get(0);
        String strategyTacticIds = this.getPageCache().get("strategyTacticIds");
        // Expects strategyTacticIds to be cached, which step1to2 does before step 2 shows any
        // tactic.
        List<String> strategyTacticIdList = SerializationUtils.fromJsonString(strategyTacticIds, List.class);
        if (strategyTacticIdList.contains(tacticId)) {
            strategyTacticIdList.remove(tacticId);
            this.getPageCache().put("strategyTacticIds", SerializationUtils.toJsonString(strategyTacticIdList));
            String strategyTacticExcludeIds = this.getPageCache().get("strategyTacticExcludeIds");
            // The first exclusion creates the list and later ones append, so the F7 in addTactic
            // keeps hiding the strategy tactics removed so far.
            if (strategyTacticExcludeIds == null) {
                this.getPageCache().put("strategyTacticExcludeIds",
                        SerializationUtils.toJsonString(Collections.singletonList(tacticId)));
                return;
            }
            List<String> strategyTacticExcludeIdList = SerializationUtils.fromJsonString(strategyTacticExcludeIds,
                    List.class);
            strategyTacticExcludeIdList.add(tacticId);
            this.getPageCache().put("strategyTacticExcludeIds",
                    SerializationUtils.toJsonString(strategyTacticExcludeIdList));
            return;
        }

        // Not a strategy tactic: it is dropped from addTacticIds if present, and nothing changes
        // when neither list holds the id.
        String addTacticIds = this.getPageCache().get("addTacticIds");
        if (addTacticIds == null) {
            return;
        }
        List<String> addTacticIdList = SerializationUtils.fromJsonString(addTacticIds, List.class);
        if (!addTacticIdList.contains(tacticId)) {
            return;
        }
        addTacticIdList.remove(tacticId);
        this.getPageCache().put("addTacticIds", SerializationUtils.toJsonString(addTacticIdList));
    }

    /**
     * Validation runs here first so an invalid step 1 never reaches step2to3; step1to2 repeats it
     * and then fills the caches that step2to3 reads.
     */
    private void step1to3() {
        String errorMsg = this.step1to2Validate();
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        this.step1to2();
        this.step2to3();
        this.getView().updateView();
    }

    /**
     * 添加附加档案
     */
    private void addTactic() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hpfs_chgtactic");
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        // Only enabled tactics are listed, and addTacticIdNotInQFilter adds one "not in" clause
        // for each cached id list, so excluded strategy tactics, added tactics and current
        // strategy tactics are hidden. E.g. no exclusions, addTacticIds ["20"] and
        // strategyTacticIds ["10","11"] give enable = 1 AND id NOT IN (20) AND id NOT IN (10, 11).
        QFilter qFilter = new QFilter("enable", "=", "1");
        this.addTacticIdNotInQFilter(qFilter, this.getPageCache().get("strategyTacticExcludeIds"),
                this.getPageCache().get("addTacticIds"), this.getPageCache().get("strategyTacticIds"));
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
        // The selection comes back through closedCallBack under action id addtactic; the step3
        // flag is cleared now so the rule page is rebuilt after the pick.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addtactic"));
        this.getPageCache().remove("step3");
        this.getView().showForm(showParameter);
    }

    /**
     * A null entry means that cache was never written and adds no clause; each present string must
     * be a JSON list of numeric id strings, since every element is parsed with Long.parseLong.
     */
    private void addTacticIdNotInQFilter(QFilter qFilter, String... idsStrArr) {
        Arrays.stream(idsStrArr).filter(Objects::nonNull).forEach(idsStr -> {
            List<String> ids = SerializationUtils.fromJsonString(idsStr, List.class);
            List<Long> idLong = ids.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "not in", idLong);
            qFilter.and(idFilter);
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object dataReturned = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Three child forms report back here: the tactic F7 (addtactic), the step 3 rule page
        // (config) and the plugin parameter editor (pluginParam).
        switch (actionId) {
            case "addtactic":
                this.cacheAdditionalTactic(closedCallBackEvent.getReturnData());
                this.setPanel();
                this.getPageCache().remove("step3");
                break;
            case "config":
                String dataReturn = (String) closedCallBackEvent.getReturnData();
                // Return "1" means the child saved. step3Unchanged lets beforeClosed skip closing
                // the child again, and clearing the dirty flag lets this form close without the
                // confirm dialog. Return "2" only records the error flag.
                if (HRStringUtils.equals(dataReturn, "1")) { // 保存成功
                    this.getPageCache().put("step3Unchanged", "1");
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                } else if (HRStringUtils.equals(dataReturn, "2")) { // 保存错误
                    this.getPageCache().put("step3error", "1");
                }
                break;
            case "pluginParam":
                this.pluginParamCallBack(dataReturned);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the edited parameter list under the plugin number in the pluginParam cache and
     * replaces any earlier list for that plugin; a null or empty return leaves the cache
     * untouched.
     */
    private void pluginParamCallBack(Object dataReturned) {
        Map<String, Object> map = (Map<String, Object>) dataReturned;
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        String pluginNumber = (String) map.get("pluginNumber");
        List<Map<String, String>> valueList = (List<Map<String, String>>) map.get("value");
        String pluginParam = this.getPageCache().get("pluginParam");
        Map<String, List<Map<String, String>>> pluginMap;
        if (HRStringUtils.isEmpty(pluginParam)) {
            pluginMap = new HashMap<>(16);
        } else {
            pluginMap = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(pluginParam,
                    Map.class);
        }
        pluginMap.put(pluginNumber, valueList);
        this.getPageCache().put("pluginParam", SerializationUtils.toJsonString(pluginMap));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only a dirty model blocks closing. If the step 3 child page is open and has not reported
        // a save, the child is asked to close and this close is cancelled. Otherwise a confirm
        // dialog offers to go back to editing or to exit without saving, and this close is
        // cancelled until confirmCallBack decides.
        if (this.getModel().getDataChanged()) {
            this.getView().getPageCache().put("changed", String.valueOf(this.getModel().getDataChanged()));
            // 第三步子页面已打开且未保存过时，先关闭子页面
            if (this.getPageCache().get("step3Unchanged") == null) {
                String step3 = this.getView().getPageCache().get("step3");
                if (step3 != null) {
                    this.getView().getView(this.getPageCache().get("childPageId")).invokeOperation("close");
                    e.setCancel(true);
                    return;
                }
            }

            // Relabels the Cancel and Yes buttons; Yes is the result that confirmCallBack treats
            // as exit.
            HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "ChgGuideConfigEditPlugin_5",
                            "hr-hpfs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "ChgGuideConfigEditPlugin_6",
                            "hr-hpfs-formplugin"));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。",
                    "ChgGuideConfigEditPlugin_7", "hr-hpfs-formplugin");
            String changeDesc = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    new ConfirmCallBackListener("savechange", this), btnNameMaps);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "savechange")) {
            // On exit the dirty flag is cleared before close() so beforeClosed lets this second
            // close through instead of prompting again; any other result keeps the form open.
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.getPageCache().put("saveSuccess", "1");
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    /**
     * Merges the rows picked in the tactic F7 into addTactics and addTacticIds. Picked ids come
     * from the fid column and are reloaded from the tactic repository as JSON maps. If addTactics
     * exists, old entries matching a new pick are dropped so the fresh copy wins, the rest are
     * appended, and the old ids follow the new ones. E.g. addTactics [1,2] with addTacticIds ["1"]
     * (2 deleted earlier): picking 2 gives addTactics [2 fresh, 1] and addTacticIds ["2","1"].
     */
    private void cacheAdditionalTactic(Object returnData) {
        ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
        // A null return leaves both caches unchanged.
        if (collection == null) {
            return;
        }
        List<Map<String, Object>> webParams = collection.createWebParams();
        List<Long> idList = (List) webParams.stream().map(row -> row.get("fid")).distinct().collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObject[] dyns = ChgTacticRepository.query("id, number, name, applicablestage, chgobject, chgmode", new QFilter[]{qFilter});
        List<Map<String, Object>> dynMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(dyns), List.class);
        // Ids are kept as strings to match the other cached id lists, which are compared with
        // contains on strings.
        List<String> ids2add = Arrays.stream(dyns).map(row -> row.getLong("id") + "").distinct().collect(Collectors.toList());
        // 最终方案中存在已添加的附加档案，需过滤掉
        String addTactics = this.getPageCache().get("addTactics");
        if(addTactics!=null){
            List<Map<String, Object>> dataBefore = SerializationUtils.fromJsonString(addTactics, List.class);
            List<Map<String, Object>> data = dataBefore.stream()
                    .filter(row -> {
                        String id=row.get("id")==null?row.get("fid")+"":row.get("id")+"";
                        return !ids2add.contains(id);
                    })
                    .distinct().collect(Collectors.toList());
            String addTacticIds = this.getPageCache().get("addTacticIds");
            dynMap.addAll(data);
            List<String> addTacticIdList=SerializationUtils.fromJsonString(addTacticIds, List.class);
            ids2add.addAll(addTacticIdList);
        }
        this.getPageCache().put("addTacticIds", SerializationUtils.toJsonString(ids2add));
        this.getPageCache().put("addTactics", SerializationUtils.toJsonString(dynMap));
        // Only the view is re-rendered here; closedCallBack then runs setPanel and clears the
        // step3 flag.
        this.getView().updateView();
    }

    /**
     * 检查数据无误进行第二步
     */
    private void step1to2() {
        String errorMsg = this.step1to2Validate();
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        // Order matters: cacheTacticByCategory writes strategyTactics and strategyTacticIds, which
        // cacheAddTactic reads and then rewrites with the saved rule's choices. cacheConfigInfo
        // relies on the bill source that validation requires for the bill carrier.
        this.cacheTacticByCategory();
        this.cacheConfigInfo();
        this.cacheAddTactic();
        this.setStepVisible(false, "1");
        this.setStepVisible(true, "2");
        this.setLabelValue();
        this.setSourceLabelVisible("step2source");
        String carrier = (String) this.getModel().getValue("carrier");
        if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_ACTION.getCode())) {
            this.getPageCache().put("carrier", carrier);
        }
        this.getView().updateView();
    }

    /**
     * Copies category, bill source and name into the summary labels of steps 2 and 3, then
     * refreshes the before/after panels. Category and name are non-null here because step1to2
     * validated them. The bill source labels are set only when a source is chosen, so without one
     * they keep their earlier text.
     */
    private void setLabelValue() {
        DynamicObject chgCategory = (DynamicObject) this.getModel().getValue("chgcategory");
        DynamicObject billSource = (DynamicObject) this.getModel().getValue("billsource");
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
        String categoryName = chgCategory.getString("name");
        ((Label) this.getControl("step2category")).setText(categoryName);
        ((Label) this.getControl("step3category")).setText(categoryName);
        if (billSource != null) {
            String billName = billSource.getString("name");
            ((Label) this.getControl("step2source")).setText(billName);
            ((Label) this.getControl("step3source")).setText(billName);
        }
        ((Label) this.getControl("step2name")).setText(name);
        ((Label) this.getControl("step3name")).setText(name);
        this.setPanel();

    }

    /**
     * Collects every failing check into one string instead of stopping at the first, so the user
     * sees all step 1 problems in one notification; an empty string means valid. The
     * duplicate-name check through validateName runs only once a name is present.
     */
    private String step1to2Validate() {
        StringBuilder stringBuilder = new StringBuilder();
        // 变动载体不为空
        String carrier = (String) this.getModel().getValue("carrier");
        if (null == carrier) {
            stringBuilder.append(ResManager.loadKDString("变动载体不能为空。", "ChgGuideConfigEditPlugin_3",
                    "hr-hpfs-formplugin"));
        }
        // 非人事事项指南时，原人事业务单据不能为空
        if (!HRStringUtils.equals(carrier,
                ChgCarrierEnum.CARRIER_ACTION.getCode()) && this.getModel().getValue("billsource") == null) {
            stringBuilder.append(ResManager.loadKDString("人事业务单据不能为空。", "ChgGuideConfigEditPlugin_0",
                    "hr-hpfs-formplugin"));
        }
        DynamicObject category = (DynamicObject) this.getModel().getValue("chgcategory");
        if (category == null) {
            stringBuilder.append(ResManager.loadKDString("人事业务类型不能为空。", "ChgGuideConfigEditPlugin_1",
                    "hr-hpfs-formplugin"));
        }
        if (this.getModel().getValue("name") == null || HRStringUtils.isEmpty(
                ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue())) {
            stringBuilder.append(
                    ResManager.loadKDString("方案名称不能为空。", "ChgGuideConfigEditPlugin_2",
                            "hr-hpfs-formplugin"));
        } else {
            stringBuilder.append(this.validateName());
        }
        return stringBuilder.toString();
    }

    /**
     * 第二步进行第三步
     */
    private void step2to3() {
        this.setStepVisible(false, "2");
        this.setStepVisible(true, "3");
        // The source label and the apiinfo button are switched per carrier before the rule page is
        // opened or reused.
        this.setSourceLabelVisible("step3source");
        this.showRuleConfigs();
    }

    /**
     * Opens the step 3 rule configuration page inside the ruleconfig container unless the step3
     * flag shows it is open. Four builders fill its params in a fixed order; setTacticMaps reads
     * the strategyTactics and addTactics entries the first two just wrote. ruleConfigMaps indexes
     * the cached rule rows by lower-cased left_tactic_<tactic number> and then by chgfile. The
     * page id is cached so finish and beforeClosed can drive the child.
     */
    private void showRuleConfigs() {
        if (this.getPageCache().get("step3") != null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("ruleconfig");
        formShowParameter.setFormId("hpfs_chgguidelefttree");
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        Map<String, Object> params = new HashMap<>(8);
        this.setStrategyConfig2Rule(params);
        this.setAddConfig2Rule(params);
        this.setTacticMaps(params);
        this.setChgPluginConfig2Rule(params);
        String ruleConfigs = this.getPageCache().get("ruleConfigs");
        Map<String, Map<String, Map<String, Object>>> ruleConfigMaps = new HashMap<>();
        if (ruleConfigs != null) {
            List<Map<String, Object>> ruleConfigList = SerializationUtils.fromJsonString(ruleConfigs, List.class);
            ruleConfigList.forEach(row -> {
                // A row without a tactic cannot be keyed, so it is left out of ruleConfigMaps but
                // stays in the ruleConfigs list.
                if (row.get("chgtactic") == null) {
                    return;
                }

                // E.g. a tactic numbered "T_A" with chgfile "name" lands at
                // ruleConfigMaps["left_tactic_t_a"]["name"]; a later row with the same pair
                // replaces the earlier one.
                String number = ("left_tactic_" + ((Map<String, Object>) row.get("chgtactic")).get("number")).toLowerCase(
                        Locale.ROOT);
                String field = (String) row.get("chgfile");
                ruleConfigMaps.computeIfAbsent(number, key -> new HashMap<>()).put(field, row);
            });
            params.put("ruleConfigs", ruleConfigList);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "config"));
        params.put("ruleConfigMaps", ruleConfigMaps);
        formShowParameter.setCustomParam("params", params);
        // actiontype comes from the cache written by cacheTacticByCategory, so step1to2 must have
        // run first; when the form was opened without params, a new map carries actiontype alone.
        Map<String, Long> map = (Map<String, Long>) this.getView().getFormShowParameter().getCustomParam("params");
        if (map == null) {
            map = new HashMap<>(4);
        }
        map.put("actiontype", Long.valueOf(this.getPageCache().get("actiontype")));
        formShowParameter.setCustomParam("ids", map);
        // The name is sent twice: as a map of its locale values made by a JSON round trip, and as
        // the raw model value.
        formShowParameter.setCustomParam("nameOrmValue",
                SerializationUtils.fromJsonString(SerializationUtils.toJsonString(this.getModel().getValue("name")),
                        Map.class));
        formShowParameter.setCustomParam("name", this.getModel().getValue("name"));
        formShowParameter.setCustomParam("carrier", this.getModel().getValue("carrier"));
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        this.getView().showForm(formShowParameter);
        // Recorded after showForm so the child page id is known; the step3 flag then blocks a
        // second open until some action clears it.
        this.getPageCache().put("childPageId", formShowParameter.getPageId());
        this.getPageCache().put("step3", "1");
    }

    /**
     * Builds tacticMaps, keyed by lower-cased left_tactic_<number>, from tactics that have a
     * change object. Additional tactics go in first, then the tactic from the first config row of
     * each strategy group via putIfAbsent, so an additional tactic wins on a shared number. params
     * must already hold strategyTactics and addTactics, and toMap raises IllegalStateException if
     * two additional tactics share a number.
     */
    private void setTacticMaps(Map<String, Object> params) {
        List<List<Map<String, Object>>> strategyTactics = (List<List<Map<String, Object>>>) params.get("strategyTactics");
        List<Map<String, Object>> extraTactics = (List<Map<String, Object>>) params.get("addTactics");
        Map<String, Map<String, Object>> tacticMaps = extraTactics.stream()
                .filter(row -> row.get("chgobject") != null).collect(
                        Collectors.toMap(row -> ("left_tactic_" + row.get("number")).toLowerCase(Locale.ROOT), row -> row));
        strategyTactics.forEach(row -> {
            Map<String, Object> tactic = (Map<String, Object>) row.get(0).get("chgtactic");
            if (tactic.get("chgobject") == null) {
                return;
            }
            tacticMaps.putIfAbsent(("left_tactic_" + tactic.get("number")).toLowerCase(Locale.ROOT), tactic);
        });
        params.put("tacticMaps", tacticMaps);
    }

    /**
     * The live plugin entry rows are passed as they are, and the plugin parameters go as the
     * cached JSON string without parsing.
     */
    private void setChgPluginConfig2Rule(Map<String, Object> params) {
        DynamicObjectCollection pluginCollection = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        params.put("pluginCollection", pluginCollection);
        params.put("pluginParam", this.getPageCache().get("pluginParam"));
    }

    /**
     * Turns the cached strategy groups into rule page params, keeping only ids still listed in
     * strategyTacticIds, in that list's order. The first row of each group supplies the tactic's
     * number, zh_CN name and stage; the before stage code goes to strategyBeforeTactics and any
     * other value, null included, to strategyAfterTactics. Nothing is put when strategyTactics is
     * absent.
     */
    private void setStrategyConfig2Rule(Map<String, Object> params) {
        String strategyTactic = this.getPageCache().get("strategyTactics");
        String strategyTacticIds = this.getPageCache().get("strategyTacticIds");
        if (strategyTactic == null) {
            return;
        }
        List<String> strategyTacticIdList = SerializationUtils.fromJsonString(strategyTacticIds,
                List.class);
        Map<String, List<Map<String, Object>>> strategyMap = SerializationUtils.fromJsonString(strategyTactic, Map.class);
        List<List<Map<String, Object>>> strategyConfigList = new ArrayList<>(strategyMap.size());
        List<Map<String, Object>> strategyBeforeTactics = new ArrayList<>(strategyMap.size());
        List<Map<String, Object>> strategyAfterTactics = new ArrayList<>(strategyMap.size());
        // Ids with no group are skipped; cacheAddTactic can add ids of mapping-extracted tactics
        // to strategyTacticIds that the strategy map does not hold.
        strategyTacticIdList.forEach(row -> {
            // Looked up by string id because the map came from JSON, where object keys are strings
            // even though cacheTacticByCategory grouped by Long.
            List<Map<String, Object>> strategyConfigListByTactic = strategyMap.get(row);
            if (strategyConfigListByTactic != null) {
                strategyConfigList.add(strategyConfigListByTactic);
                // 挑选方案前后
                String applicableStage = (String) ((Map<String, Object>) strategyConfigListByTactic.get(0).get(
                        "chgtactic")).get("applicablestage");
                String tacticNumber = (String) ((Map<String, Object>) strategyConfigListByTactic.get(0).get(
                        "chgtactic")).get("number");
                String tacticName = (String) ((Map<String, Object>) ((Map<String, Object>) strategyConfigListByTactic
                        .get(0).get("chgtactic")).get("name")).get("zh_CN");
                Map<String, Object> tacticMap = new HashMap<>();
                tacticMap.put("number", tacticNumber);
                tacticMap.put("name", tacticName);
                if (HRStringUtils.equals(applicableStage,
                        ChgTacticApplicableStageEnum.APPLICABLE_STAGE_BEFORE.getCode())) {
                    strategyBeforeTactics.add(tacticMap);
                } else {
                    strategyAfterTactics.add(tacticMap);
                }
            }
        });
        // Only the config groups are sorted, by the index of the first row's tactic, which must be
        // an integer; the before and after name lists keep strategyTacticIds order.
        strategyConfigList.sort(
                Comparator.comparingInt(before -> (int) ((Map<String, Object>) before.get(0).get("chgtactic")).get("index")));
        params.put("strategyTacticIds", strategyTacticIdList);
        params.put("strategyTactics", strategyConfigList);
        params.put("strategyBeforeTactics", strategyBeforeTactics);
        params.put("strategyAfterTactics", strategyAfterTactics);
    }

    /**
     * Passes additional tactics to the rule page, keeping only those whose id is still in
     * addTacticIds (entries deleted in step 2 stay in addTactics but drop out here), split into
     * before and after name lists as strategy tactics are. An entry may carry its id as fid or id,
     * so either is read. Without cached addTactics all three lists are empty. extraTacticMapping
     * from getTacticByMappingTable is passed parsed, or as an empty map.
     */
    private void setAddConfig2Rule(Map<String, Object> params) {
        String addTactics = this.getPageCache().get("addTactics"), addTacticIds = this.getPageCache().get("addTacticIds");
        List<Map<String, Object>> extraBeforeTactics = new ArrayList<>(), extraAfterTactics = new ArrayList<>();
        if (addTactics != null) {
            List<Map<String, Object>> tactics = SerializationUtils.fromJsonString(addTactics, List.class);
            // addTacticIds is present whenever addTactics is, since every method that writes or
            // removes one does the same to the other.
            List<String> addTacticIdList = SerializationUtils.fromJsonString(addTacticIds, List.class);
            params.put("addTacticIds", addTacticIdList);
            List<Map<String, Object>> tacticConfig = tactics.stream().filter(row -> {
                String tacticId=row.get("fid")==null?row.get("id")+"":row.get("fid")+"";
                return addTacticIdList.contains(tacticId);
            }).distinct().collect(
                    Collectors.toList());
            tacticConfig.forEach(extraTactic -> {
                String applicableStage = (String) extraTactic.get("applicablestage");
                String tacticNumber = (String) extraTactic.get("number");
                // Turns a tag such as "zh-CN" into "zh_CN", the form used as keys of serialized
                // locale names.
                String langTag = Lang.defaultLang().getLangTag().replace("-", "_");
                Object name = extraTactic.get("name");
                // The name may arrive as a plain string or as a locale map, so both shapes are
                // handled.
                String tacticName =
                        name instanceof String ? (String) extraTactic.get("name") : ((Map<String, String>) extraTactic.get(
                                "name")).get(langTag);
                Map<String, Object> tacticMap = new HashMap<>();
                tacticMap.put("number", tacticNumber);
                tacticMap.put("name", tacticName);
                if (HRStringUtils.equals(applicableStage,
                        ChgTacticApplicableStageEnum.APPLICABLE_STAGE_BEFORE.getCode())) {
                    extraBeforeTactics.add(tacticMap);
                } else {
                    extraAfterTactics.add(tacticMap);
                }
            });
            params.put("addTactics", tacticConfig);
            params.put("extraBeforeTactics", extraBeforeTactics);
            params.put("extraAfterTactics", extraAfterTactics);
        } else {
            params.put("addTactics", new ArrayList<>(16));
            params.put("extraBeforeTactics", new ArrayList<>(16));
            params.put("extraAfterTactics", new ArrayList<>(16));
        }
        String extraTacticMappingStr = this.getPageCache().get("extraTacticMapping");
        params.put("extraTacticMapping",
                HRStringUtils.isEmpty(extraTacticMappingStr) ? Collections.emptyMap()
                        : SerializationUtils.fromJsonString(extraTacticMappingStr, Map.class));
    }

    /**
     * Collects strategy and additional tactic ids as longs and, with the parsed strategy groups,
     * hands them to formatDataRow to filter and format the guide card lists. It runs on each
     * beforeBindData, so the listeners capture the cache as it stood at that bind.
     */
    private void registerAskList() {
        List<Long> tacticIds = new ArrayList<>(16);
        String strategyTacticIds = this.getPageCache().get("strategyTacticIds");
        if (strategyTacticIds != null) {
            List<String> strs = SerializationUtils.fromJsonString(strategyTacticIds,
                    List.class);
            tacticIds.addAll(strs.stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        String addTacticIds = this.getPageCache().get("addTacticIds");
        if (addTacticIds != null) {
            List<String> strs = SerializationUtils.fromJsonString(addTacticIds,
                    List.class);
            tacticIds.addAll(strs.stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        String strategyTactic = this.getPageCache().get("strategyTactics");
        Map<String, List<Map<String, Object>>> tacticMap = new HashMap<>(tacticIds.size());
        if (strategyTactic != null) {
            tacticMap = SerializationUtils.fromJsonString(strategyTactic, Map.class);
        }
        this.formatDataRow(tacticIds, tacticMap);
    }

    /**
     * Shows the before panel when at least one cached tactic, strategy or additional, has the
     * before stage, and the after panel likewise for the after stage. Stages are read fresh from
     * hpfs_chgtactic, not from the cache. Both panels hide when no ids are cached or none is
     * found, and a tactic with neither stage code shows in neither.
     */
    private void setPanel() {
        String strategyTacticIds = this.getPageCache().get("strategyTacticIds");
        String addTacticIds = this.getPageCache().get("addTacticIds");
        List<Long> ids = new ArrayList<>(16);
        if (strategyTacticIds != null) {
            List<String> strategyTacticIdList = SerializationUtils.fromJsonString(strategyTacticIds,
                    List.class);
            ids.addAll(strategyTacticIdList.stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        if (addTacticIds != null) {
            List<String> addTacticIdList = SerializationUtils.fromJsonString(addTacticIds, List.class);
            ids.addAll(addTacticIdList.stream().map(Long::parseLong).collect(Collectors.toList()));
        }
        if (ids.size() == 0) {
            this.setFlexVisible(false, false);
            return;
        }
        HRBaseServiceHelper tacticHelper = new HRBaseServiceHelper("hpfs_chgtactic");
        DynamicObject[] dyns = tacticHelper.query("id,applicablestage,chgobject", new QFilter[]{new QFilter("id", "in",
                ids)});
        if (dyns == null || dyns.length == 0) {
            this.setFlexVisible(false, false);
            return;
        }
        List<DynamicObject> beforeDyns = Arrays.stream(dyns)
                .filter(row -> HRStringUtils.equals(row.getString("applicablestage"), ChgTacticApplicableStageEnum.APPLICABLE_STAGE_BEFORE.getCode()))
                .collect(Collectors.toList());
        boolean beforeFlexShow = (beforeDyns.size() != 0);
        List<DynamicObject> afterDyns = Arrays.stream(dyns)
                .filter(row -> HRStringUtils.equals(row.getString("applicablestage"), ChgTacticApplicableStageEnum.APPLICABLE_STAGE_AFTER.getCode()))
                .collect(Collectors.toList());
        boolean afterFlexShow = (afterDyns.size() != 0);
        this.setFlexVisible(beforeFlexShow, afterFlexShow);
    }

    private void setFlexVisible(boolean beforeFlexShow, boolean afterFlexShow) {
        this.getView().setVisible(beforeFlexShow, "flexbefore", "flexbeforeinfo");
        this.getView().setVisible(afterFlexShow, "flexafter", "flexafterinfo");
    }

    /**
     * For each list named in GUIDE_CARD_SHOW_BILL, limits rows to the given tactic ids and fills
     * the ismust column. A tactic with no strategy group shows "1"; a strategy tactic shows "1" or
     * "0" from iscorerule of its first config row. E.g. ids [10, 20] with a group only for "10"
     * whose iscorerule is false: 10 → "0", 20 → "1".
     */
    private void formatDataRow(List<Long> tacticIds, Map<String, List<Map<String, Object>>> tacticMap) {
        Arrays.stream(GUIDE_CARD_SHOW_BILL).forEach(row -> {
            BillList askBillList = this.getView().getControl(row);
            askBillList.addSetFilterListener(setFilterEvent -> {
                QFilter idFilter = new QFilter("id", "in", tacticIds);
                setFilterEvent.getQFilters().add(idFilter);
            });
            askBillList.addPackageDataListener(packageDataEvent -> {
                String key = ((AbstractColumnDesc) packageDataEvent.getSource()).getKey();
                if (HRStringUtils.equals(key, "ismust")) {
                    DynamicObject dyn = packageDataEvent.getRowData();
                    Long tacticId = dyn.getLong("id");
                    if (tacticMap.get(tacticId + "") == null) {
                        packageDataEvent.setFormatValue("1");
                        return;
                    }
                    Boolean isMust = (Boolean) tacticMap.get(tacticId + "").get(0).get("iscorerule");
                    packageDataEvent.setFormatValue(isMust ? "1" : "0");
                }
            });
        });
    }

    /**
     * Each step is three controls named step<N>head, step<N>body and step<N>tail, e.g. "2" toggles
     * step2head, step2body and step2tail.
     */
    private void setStepVisible(Boolean visible, String stepNum) {
        this.getView().setVisible(visible, "step" + stepNum + "head");
        this.getView().setVisible(visible, "step" + stepNum + "body");
        this.getView().setVisible(visible, "step" + stepNum + "tail");
    }

    /**
     * The bill source label shows only for the bill carrier, and the apiinfo button shows exactly
     * in the other cases, a null carrier included.
     */
    private void setSourceLabelVisible(String sourceLabel) {
        String carrier = (String) this.getModel().getValue("carrier");
        boolean visible = HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_BILL.getCode());
        this.getView().setVisible(visible, sourceLabel);
        this.getView().setVisible(!visible, "apiinfo");
    }

    /**
     * 第三步结束，进行数据保存
     */
    private void finish() {
        String childPageId = this.getPageCache().get("childPageId");
        // The child page id exists only after showRuleConfigs opened step 3; without it there is
        // no page to save through.
        if (HRStringUtils.isEmpty(childPageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("“子界面ID”不能为空。",
                    "ChgGuideConfigEditPlugin_16", "hr-hpfs-formplugin"));
            return;
        }
        // The data is saved by invoking the save operation of the step 3 child page.
        OperationResult result = this.getView().getView(childPageId).invokeOperation("save");
        if (result.isSuccess()) {
            LOGGER.info("ChgGuideConfigEditPlugin#finish save success");
            // The dirty flag is cleared before close() so beforeClosed does not prompt; the parent
            // view gets a success toast, its pending actions are sent, and "1" is returned to it.
            this.getModel().setDataChanged(false);
            this.getView()
                    .getParentView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功！",
                            "ChgGuideConfigEditPlugin_8", "hr-hpfs-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().returnDataToParent("1");
            this.getView().close();
        } else {
            // A failed save whose message is null or empty shows nothing here.
            if (Objects.nonNull(result.getMessage()) && result.getMessage().length() > 0) {
                LOGGER.info("ChgGuideConfigEditPlugin#finish save fail");
                this.getView().showTipNotification(result.getMessage());
            }

        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // Narrows each F7 by field key: bill sources to bill form models of apps in the HR cloud,
        // categories through filterCategoryWithoutStrategy, and plugins through filterPlugin.
        switch (key) {
            case "billsource":
                QFilter billFilter = new QFilter("modeltype", "=", "BillFormModel");
                QFilter appFilter = new QFilter("bizappid.bizcloud.number", "=", "HR");
                beforeF7SelectEvent.setCustomQFilters(Arrays.asList(billFilter, appFilter));
                break;
            case "chgcategory":
                this.filterCategoryWithoutStrategy(beforeF7SelectEvent);
                break;
            case "plugin":
                filterPlugin(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Hides plugins already chosen on an entry row, so the F7 cannot offer the same plugin for a
     * second row.
     */
    private void filterPlugin(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("entryentity");
        Set<Long> plugins = entryEntity.stream().map(row -> row.getLong("plugin.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "not in", plugins);
        beforeF7SelectEvent.addCustomQFilter(qFilter);
    }

    /**
     * Offers only enabled categories that at least one enabled strategy references; with no such
     * strategy the id list is empty and nothing can be picked. cacheTacticByCategory later loads
     * the chosen category's strategy and needs it to exist.
     */
    private void filterCategoryWithoutStrategy(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter enable = new QFilter("enable", "=", "1");
        HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hpfs_chgstrategy");
        DynamicObject[] dyns = strategyHelper.query("chgcategory", new QFilter[]{enable});
        List<Long> categoryIds =
                Arrays.stream(dyns).map(row -> row.getLong("chgcategory.id")).collect(Collectors.toList());
        QFilter id = new QFilter("id", "in", categoryIds);
        beforeF7SelectEvent.setCustomQFilters(Arrays.asList(enable, id));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The index flag marks the first bind of this page, so steps 2 and 3 are hidden only once
        // and later binds keep whichever step is showing.
        if (this.getPageCache().get("index") == null) {
            this.setStepVisible(false, "2");
            this.setStepVisible(false, "3");
            this.getPageCache().put("index", "1");
        }
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");
        // A duplicated guide keeps its category locked.
        if (map != null && map.get("isDuplicate") != null) {
            this.getView().setEnable(false, "chgcategory");
        }
        // 数据保存后执行的插件不可中断
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        // seq is 1-based while setEnable takes a 0-based row index, hence seq - 1; e.g. a row with
        // seq 3 locks isinterrupted on index 2.
        collection.forEach(row -> {
            int seq = row.getInt("seq");
            String occasion = row.getString("plugin.occasion");
            if (HRStringUtils.equals(ChgPluginOccasionEnum.AFTER_DATA_SAVED.getCode(), occasion)) {
                this.getView().setEnable(false, seq - 1, "isinterrupted");
            }
        });
        this.registerAskList();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initModifyData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.initModifyData();
    }

    /**
     * Fills the model from the opener's params, for new and loaded data alike: category, bill
     * source, name and carrier, then the carrier-dependent visibility and the plugin rows.
     * Clearing the dirty flag afterwards keeps these programmatic sets from triggering the
     * unsaved-changes prompt. Without params nothing is set.
     */
    private void initModifyData() {
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");
        if (map != null) {
            this.getModel().setValue("chgcategory", map.get("chgCategoryId"));
            this.getModel().setValue("billsource", map.get("billSource"));
            this.getModel().setValue("name", map.get("name"));
            this.getModel().setValue("carrier", map.get("carrier"));
            this.carrierChanged();
            this.initPluginCollection(map);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Rebuilds the plugin entry rows from the params' pluginCollection and seeds the pluginParam
     * cache. Plugins are loaded in one query by the items' plugin values. Each item becomes a new
     * row with the basicFieldArr fields and plugin_id, and its subentryentity param/value pairs
     * become paramnumber/paramvalue maps under the plugin's number. An item whose plugin does not
     * load still gets a row but no cached parameters. The cache is overwritten, not merged.
     */
    private void initPluginCollection(Map<String, Object> map) {
        List<Map<String, Object>> collection = (List<Map<String, Object>>) map.get("pluginCollection");
        DynamicObjectCollection pluginCollection = (DynamicObjectCollection) this.getModel().getValue("entryentity");
        Map<String, List<Map<String, String>>> pluginParamMap = new HashMap<>();
        List<Object> ids = collection.stream().map(row -> row.get("plugin")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] dynamicObjectArray = new HRBaseServiceHelper("hpfs_chgplugin").loadDynamicObjectArray(
                new QFilter[]{idFilter});
        Map<Long, DynamicObject> pluginMap = Arrays.stream(dynamicObjectArray)
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        collection.forEach(plugin -> {
            DynamicObject dyn = pluginCollection.addNew();
            Arrays.stream(basicFieldArr).forEach(field -> dyn.set(field, plugin.get(field)));
            dyn.set("plugin_id", plugin.get("plugin"));
            // The plugin value is parsed through its string form, so it may arrive as a number or
            // a numeric string.
            DynamicObject pluginDyn = pluginMap.get(Long.parseLong(plugin.get("plugin") + ""));
            List<Map<String, String>> subEntryEntity = (List<Map<String, String>>) plugin.get("subentryentity");
            List<Map<String, String>> pluginParamList = subEntryEntity.stream().map(row -> {
                Map<String, String> pluginParamValueMap = new HashMap<>();
                pluginParamValueMap.put("paramnumber", row.get("param"));
                pluginParamValueMap.put("paramvalue", row.get("value"));
                return pluginParamValueMap;
            }).collect(Collectors.toList());
            if (pluginDyn != null) {
                pluginParamMap.put(pluginDyn.getString("number"), pluginParamList);
            }
        });
        this.getModel().setValue("entryentity", pluginCollection);
        this.getPageCache().put("pluginParam", SerializationUtils.toJsonString(pluginParamMap));
    }

    /**
     * 缓存规则中保存的档案，显示再指南中。缓存进行中的binding关系
     */
    private void cacheAddTactic() {
        // Only an existing rule, one with a non-zero chgRuleId in params, has saved configs to
        // reload; a new guide keeps the strategy-derived caches as they are.
        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");
        if (map == null) {
            return;
        }
        long chgRuleId = Long.parseLong(map.get("chgRuleId") + "");
        if (chgRuleId == 0) {
            return;
        }
        this.getPageCache().put("chgRuleId", chgRuleId + "");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hpfs_chgconfigentry");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("chgrule", "=",
                chgRuleId)});
        // Reads the cache that cacheTacticByCategory just wrote, so that call must come first in
        // step1to2.
        List<String> strategyTacticIds = SerializationUtils.fromJsonString(this.getPageCache()
                .get("strategyTacticIds"), List.class);
        // Tactics the rule uses that are not in the strategy and have a change object become
        // additional tactics, each once.
        List<DynamicObject> addTacticsFromConfig = Arrays.stream(dynamicObjects)
                .filter(row -> !strategyTacticIds.contains(row.getString("chgtactic.id")) && HRStringUtils.isNotEmpty(
                        row.getString("chgtactic.chgobject")))
                .map(row -> row.getDynamicObject("chgtactic"))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // 根据映射表的映射关系
        Map<String/*目标实体*/, Map<String/*ChgMode 增删改*/, Map<String, Map<String, String>>/*映射字段*/>> mappingMap = this.formatMapping(
                dynamicObjects);
        // 根据映射关系将档案添加提取到的档案
        List<DynamicObject> extraTacticFromRuleConfig = this.getTacticByMappingTable(mappingMap);
        // 提取到的档案id
        Set<String> extraTacticFromRuleConfigIds = extraTacticFromRuleConfig.stream()
                .map(row -> row.getLong("id") + "")
                .collect(Collectors.toSet());
        // 方案中的档案
        List<String> strategyTacticList = Arrays.stream(dynamicObjects)
                .filter(row -> strategyTacticIds.contains(row.getString("chgtactic.id")) && !extraTacticFromRuleConfigIds.contains(row.getString("chgtactic.id")))
                .map(row -> row.getString("chgtactic.id"))
                .distinct()
                .collect(Collectors.toList());
        // strategyTacticList, the strategy tactics the rule still uses plus every extracted id,
        // becomes the new strategyTacticIds; what removeAll leaves becomes the exclusion list.
        // E.g. strategy ["10","11","12"], rule using 10 and 20, mapping extracting 11: kept
        // ["10","11"], excluded ["12"]. Tactic 20 becomes additional, while 11 is filtered out
        // next because the strategy covers its entity and mode.
        strategyTacticList.addAll(extraTacticFromRuleConfigIds);
        strategyTacticIds.removeAll(strategyTacticList);
        // 在规则中的方案内添加过滤的档案，析出提取到的档案中离谱的部分
        this.filterExtraTacticFromRuleConfig(extraTacticFromRuleConfig, addTacticsFromConfig);
        addTacticsFromConfig.addAll(extraTacticFromRuleConfig);
        List<String> addTacticsIds = addTacticsFromConfig.stream().map(row -> row.getString("id")).distinct().collect(
                Collectors.toList());
        // New tactics and ids are appended to any lists already cached, and the existing entries
        // are kept.
        if (this.getPageCache().get("addTactics") != null) {
            List<Map<String, Object>> addTactics = SerializationUtils.fromJsonString(this.getPageCache()
                    .get("addTactics"), List.class);
            addTactics.addAll(
                    ((List<Map<String, Object>>) SerializationUtils.fromJsonString(
                            SerializationUtils.toJsonString(addTacticsFromConfig),
                            List.class)));
            this.getPageCache().put("addTactics", SerializationUtils.toJsonString(addTactics));
        } else {
            this.getPageCache().put("addTactics", SerializationUtils.toJsonString(addTacticsFromConfig));
        }
        if (this.getPageCache().get("addTacticIds") != null) {
            List<String> addTacticId = SerializationUtils.fromJsonString(this.getPageCache().get("addTacticIds"),
                    List.class);
            addTacticId.addAll(
                    (List<String>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(addTacticsIds),
                            List.class));
            this.getPageCache().put("addTacticIds", SerializationUtils.toJsonString(addTacticId));
        } else {
            this.getPageCache().put("addTacticIds", SerializationUtils.toJsonString(addTacticsIds));
        }
        // The raw rule rows are cached for showRuleConfigs and showApiInfo.
        this.getPageCache().put("ruleConfigs", SerializationUtils.toJsonString(Arrays.asList(dynamicObjects)));
        this.getPageCache().put("strategyTacticIds", SerializationUtils.toJsonString(strategyTacticList));
        this.getPageCache().put("strategyTacticExcludeIds", SerializationUtils.toJsonString(strategyTacticIds));
    }

    /**
     * 在规则中的方案内添加过滤的档案，析出提取到的档案中离谱的部分
     *
     * @param extraTacticFromRuleConfig 提取到的档案
     * @param addTacticsFromConfig      规则中的方案内添加的档案
     */
    private void filterExtraTacticFromRuleConfig(List<DynamicObject> extraTacticFromRuleConfig,
                                                 List<DynamicObject> addTacticsFromConfig) {
        // Builds a map from change-object number to the set of change modes over every config row
        // of every strategy tactic; rows without a tactic or change object add nothing.
        // strategyTactics must be cached.
        Map<Long, List<Map<String, Object>>> tacticMap = SerializationUtils.fromJsonString(this.getPageCache().get("strategyTactics"), Map.class);
        Map<String, Set<String>> map = new HashMap<>(16);
        tacticMap.values().forEach(row -> row.forEach(dyn -> {
            Map<String, Object> tactic = (Map<String, Object>) dyn.get("chgtactic");
            if (tactic == null) {
                return;
            }
            Map<String, Object> chgObject = (Map<String, Object>) tactic.get("chgobject");
            if (chgObject == null) {
                return;
            }
            String entityName = (String) chgObject.get("number");
            String chgMode = (String) tactic.get("chgmode");
            map.computeIfAbsent(entityName, set -> new HashSet<>()).add(chgMode);
        }));
        // 档案编号不与已添加的相同
        List<String> existNumbers = addTacticsFromConfig.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        // An extracted tactic is dropped when the strategy already covers its entity with the same
        // mode, or when an additional tactic from the rule has the same number; && binds before
        // ||. E.g. the strategy covers entity E with mode M1: an extracted tactic on E with M1 is
        // removed, while one on E with M2 stays unless its number is taken.
        extraTacticFromRuleConfig.removeIf(row -> {
            String entityName = row.getString("chgobject.number");
            String chgMode = row.getString("chgmode");
            return map.get(entityName) != null
                    && map.get(entityName).contains(chgMode)
                    || existNumbers.contains(row.getString("number"));
        });
    }

    /**
     * @param mappingMap 映射表的映射关系
     * @return 挑选到的可能的档案内容
     */
    private List<DynamicObject> getTacticByMappingTable(
            Map<String, Map<String, Map<String, Map<String, String>>>> mappingMap) {
        Set<String> tables = mappingMap.keySet();
        // Enabled tactics whose change object is one of the mapping's target entities are the
        // candidates.
        QFilter chgObjectQFilter = new QFilter("chgobject", "in", tables);
        String selectFields = "id, number, name, applicablestage, chgobject, chgmode";
        DynamicObject[] dyns = ChgTacticRepository.query(selectFields, new QFilter[]{chgObjectQFilter,
                RepositoryUtils.isEnable()});
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>();
        // A candidate is kept only if the mapping has an entry for its entity and its own change
        // mode. Its field mappings are recorded under lower-cased left_tactic_<number> and cached
        // as extraTacticMapping for setAddConfig2Rule; two kept tactics with one number share a
        // key and the later one replaces the earlier.
        List<DynamicObject> extraTactics = Arrays.stream(dyns).filter(row -> {
            boolean res = mappingMap.get(row.getString("chgobject.number")) != null
                    && mappingMap.get(row.getString("chgobject.number")).get(row.getString("chgmode")) != null;
            if (res) {
                Map<String, Map<String, String>> fields = mappingMap.get(row.getString("chgobject.number"))
                        .get(row.getString("chgmode"));
                map.put(("left_tactic_" + row.getString("number")).toLowerCase(Locale.ROOT), fields);
            }
            return res;
        }).collect(Collectors.toList());
        this.getPageCache().put("extraTacticMapping", SerializationUtils.toJsonString(map));
        return extraTactics;
    }

    /**
     * 映射表转换逻辑。
     * 映射文件 --映射实体 --映射field
     * 目标实体--chgMode--目标字段 -> 字段映射
     *
     * @param dynamicObjects 规则配置
     * @return 目标实体--chgMode--目标字段 -> 字段映射
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> formatMapping(DynamicObject[] dynamicObjects) {
        Map<Long, String> mappingChgMode = new HashMap<>(16);
        // Each mapping file gets the change mode of the first rule row that references it; rows
        // whose file mapping id is 0 have none and are skipped.
        for (DynamicObject row : dynamicObjects) {
            if (row.getLong("filemapping.id") != 0) {
                mappingChgMode.putIfAbsent(row.getLong("filemapping.id"), row.getString("chgtactic.chgmode"));
            }
        }
        Set<Long> mappingIds = mappingChgMode.keySet();
        QFilter qFilter = new QFilter("id", "in", mappingIds);
        DynamicObject[] fileDyns = ChgMappingRepository.getInstance()
                .loadDynamicObjectArray(new QFilter[]{qFilter});
        Map<String, Map<String, Map<String, Map<String, String>>>> res = new HashMap<>(16);
        for (DynamicObject mappingFile : fileDyns) {
            Long mappingId = mappingFile.getLong("id");
            String chgMode = mappingChgMode.get(mappingId);
            DynamicObjectCollection tableMapping = mappingFile.getDynamicObjectCollection(
                    "entryentity");
            for (DynamicObject mappedTable : tableMapping) {
                String targetTable = mappedTable.getString("targetentity.number");
                String sourceTable = mappedTable.getString("sourceentity.number");
                DynamicObjectCollection fieldMapping = mappedTable.getDynamicObjectCollection(
                        "subentryentity");
                // Field names are lower-cased to match chgfile keys, and each target field gets a
                // descriptor with an empty limittype and its source entity and field; putIfAbsent
                // keeps the first mapping of a target field per entity and mode. E.g.
                // hrpi_a.FieldX fed from hrpi_b.FieldY under mode M gives res[hrpi_a][M][fieldx] =
                // {chgfile: fieldx, limittype: "", entitysource: hrpi_b, fieldsource: fieldy}.
                for (DynamicObject mappedField : fieldMapping) {
                    String targetField = mappedField.getString("targetfield").toLowerCase(Locale.ROOT);
                    String sourceField = mappedField.getString("sourcefield").toLowerCase(Locale.ROOT);
                    Map<String, String> field = new HashMap<>();
                    field.put("chgfile", targetField);
                    field.put("limittype", "");
                    field.put("entitysource", sourceTable);
                    field.put("fieldsource", sourceField);
                    res.computeIfAbsent(targetTable, map -> new HashMap<>())
                            .computeIfAbsent(chgMode, map -> new HashMap<>())
                            .putIfAbsent(targetField, field);
                }
            }
        }
        // Merging runs after every file is read, so merged mappings only fill gaps that direct
        // mappings left open.
        this.processMergedTactic(res);
        return res;
    }

    /**
     * 合并实体的映射表需进行处理
     *
     * @param mappingMap 通过映射表转换过来的map
     */
    private void processMergedTactic(
            Map<String, Map<String, Map<String, Map<String, String>>>> mappingMap) {
        // Fixed merge pairs: mappings that target the key entity move under the value entity, and
        // the key entity leaves the result, so getTacticByMappingTable no longer looks for tactics
        // on it.
        Map<String, String> tacticMergedCombination = new HashMap<>(16);
        tacticMergedCombination.put("hrpi_employee", "hrpi_empentrel");
        tacticMergedCombination.put("hrpi_cmpemp", "hrpi_managingscope");
        tacticMergedCombination.put("hrpi_depemp", "hrpi_empposorgrel");
        tacticMergedCombination.put("hrpi_emporgrelall", "hrpi_empposorgrel");
        tacticMergedCombination.forEach((mergeFrom, mergeTo) -> {
            Map<String, Map<String, Map<String, String>>> mergeFromMap = mappingMap.remove(
                    mergeFrom);
            if (null != mergeFromMap) {
                // Fields already present under the destination entity and mode are kept and merged
                // ones only fill gaps. E.g. hrpi_employee with fields a and b under mode M, and
                // hrpi_empentrel with a under M: only b is added to hrpi_empentrel.
                mergeFromMap.forEach((chgMode, fieldMap) -> fieldMap.forEach((field, fields) -> mappingMap.computeIfAbsent(
                                mergeTo, map -> new HashMap<>())
                        .computeIfAbsent(chgMode, map -> new HashMap<>())
                        .putIfAbsent(field, fields)));
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        // Only these four fields react here; other property changes go through the base class
        // alone.
        switch (key) {
            case "chgcategory":// 变动类型 -> 变动方案
                this.chgCategoryChanged(args);
                break;
            case "billsource":
                this.billSourceChanged(args);
                break;
            case "carrier":// 变动载体 -> 人事业务单据
                this.carrierChanged();
                break;
            case "plugin":
                this.cachePluginParam(args);
                break;
            default:
                break;
        }
    }

    /**
     * 插件变动时，需要缓存插件参数
     */
    private void cachePluginParam(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // Only the first change is read, so one row is handled per event; clearing the plugin
        // leaves the cache and the isinterrupted state untouched.
        DynamicObject newPlugin = (DynamicObject) changeData[0].getNewValue();
        if (newPlugin == null) {
            return;
        }
        DynamicObjectCollection collection = newPlugin.getDynamicObjectCollection("entryentity");
        String number = newPlugin.getString("number");
        // Seeds the cache with the new plugin's parameter definitions (paramname and paramnumber)
        // under its number, replacing anything cached for that number, values entered earlier
        // included.
        List<Map<String, String>> paramMapList = collection.stream().map(row -> {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("paramname", row.getString("paramname"));
            paramMap.put("paramnumber", row.getString("paramnumber"));
            return paramMap;
        }).collect(Collectors.toList());
        String pluginParam = this.getPageCache().get("pluginParam");
        Map<String, List<Map<String, String>>> map;
        if (HRStringUtils.isEmpty(pluginParam)) {
            map = new HashMap<>(16);
        } else {
            map = SerializationUtils.fromJsonString(pluginParam, Map.class);
        }
        map.put(number, paramMapList);
        this.getPageCache().put("pluginParam", SerializationUtils.toJsonString(map));
        // 数据保存后，插件不能中断变动
        String occasion = newPlugin.getString("occasion");
        this.pluginOccasionChanged(args, occasion);
    }

    private void pluginOccasionChanged(PropertyChangedArgs args, String occasion) {
        ChangeData[] changeData = args.getChangeSet();
        int rowIndex = changeData[0].getRowIndex();
        // A plugin that runs after data is saved cannot interrupt, so isinterrupted is forced to
        // false and locked on that row; any other occasion unlocks the field but keeps its value.
        if (HRStringUtils.equals(ChgPluginOccasionEnum.AFTER_DATA_SAVED.getCode(),
                occasion)) {
            DynamicObjectCollection pluginCollection = this.getModel().getEntryEntity(
                    "entryentity");
            pluginCollection.get(rowIndex).set("isinterrupted", false);
            this.getView().setEnable(false, rowIndex, "isinterrupted");
            this.getView().updateView();
        } else {
            this.getView().setEnable(true, rowIndex, "isinterrupted");
        }
    }

    /**
     * Skipped in view mode. The name is the current locale value or, when that is missing, the
     * GLang entry. In add-new mode the ids are null and the number is empty; when editing, the
     * current action, rule, guide base ids and number from params go to the service with the name
     * and the category's action type.
     */
    private String validateName() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(operationStatus)) {
            return "";
        }
        OrmLocaleValue localeValue = (OrmLocaleValue) this.getModel().getValue("name");
        String name = localeValue.getLocaleValue() == null ? localeValue.get("GLang") : localeValue.getLocaleValue();

        Map<String, Object> map = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");
        Long chgActionId = map != null && operationStatus.getValue() != OperationStatus.ADDNEW.getValue() ?
                Long.valueOf(map.get("chgActionId") + "") : null;
        DynamicObject category = (DynamicObject) this.getModel().getValue("chgcategory");
        Long hbssActionTypeId = null;
        if (category != null) {
            hbssActionTypeId = category.getLong("actiontype_id");
        }
        Long ruleId = map != null && operationStatus.getValue() != OperationStatus.ADDNEW.getValue() ?
                Long.parseLong(map.get("chgRuleId") + "") : null;
        Long guideBaseId = map != null && operationStatus.getValue() != OperationStatus.ADDNEW.getValue() ?
                Long.parseLong(map.get("chgGuideBaseId") + "") : null;
        String number = map != null && operationStatus.getValue() != OperationStatus.ADDNEW.getValue() ?
                (String) map.get("number") : "";
        return ChgNameValidateService.getInstance()
                .validateName(name, chgActionId, hbssActionTypeId, ruleId, guideBaseId, number);
    }


    /**
     * Ignored while empty. A carrier change clears the step3 flag so the rule page reopens with
     * the new carrier. The bill carrier shows the bill source field; any other carrier hides it
     * and clears its value.
     */
    private void carrierChanged() {
        String carrier = (String) this.getModel().getValue("carrier");
        if (HRStringUtils.isEmpty(carrier)) {
            return;
        }
        this.getPageCache().remove("step3");
        if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_BILL.getCode())) {
            this.getView().setVisible(Boolean.TRUE, "billsource");
        } else {
            this.getView().setVisible(Boolean.FALSE, "billsource");
            this.getModel().setValue("billsource", null);
        }
    }

    /**
     * Caches the new bill source id; clearing the field leaves the last id in the cache.
     */
    private void billSourceChanged(PropertyChangedArgs args) {
        DynamicObject billSource = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (billSource == null) {
            return;
        }
        String billSourceId = billSource.getString("id");
        this.getPageCache().put("billsource", billSourceId);
    }

    /**
     * Caches carrier, the bill source id (bill carrier only) and the current-locale name for later
     * steps. billsource is non-null here because validation requires it for every carrier except
     * the action one.
     */
    private void cacheConfigInfo() {
        String carrier = (String) this.getModel().getValue("carrier");
        this.getPageCache().put("carrier", carrier);
        if (HRStringUtils.equals(carrier, ChgCarrierEnum.CARRIER_BILL.getCode())) {
            DynamicObject source = (DynamicObject) this.getModel().getValue("billsource");
            this.getPageCache().put("billsource", source.getString("id"));
        }
        // 方案名称
        String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
        this.getPageCache().put("name", name);
    }

    /**
     * A new category invalidates the additional and excluded tactics and the step 3 page.
     * strategyTacticIds stays until step1to2 rebuilds it from the new strategy, so setPanel here
     * still reflects the old strategy's tactics.
     */
    private void chgCategoryChanged(PropertyChangedArgs args) {
        DynamicObject categoryNew = (DynamicObject) args.getChangeSet()[0].getNewValue();
        if (categoryNew == null) {
            return;
        }
        this.setPanel();
        this.getPageCache().remove("step3");
        this.getPageCache().remove("addTactics");
        this.getPageCache().remove("addTacticIds");
        this.getPageCache().remove("strategyTacticExcludeIds");
    }

    /**
     * step2时需要将方案中的档案变动定义配置缓存
     */
    private void cacheTacticByCategory() {
        DynamicObject category = (DynamicObject) this.getModel().getValue("chgcategory");
        // The category id and its event and action type ids are cached; showRuleConfigs later
        // reads actiontype.
        Long categoryId = category.getLong("id");

        this.getPageCache().put("chgcategory", categoryId + "");
        this.getPageCache().put("chgevent", category.getLong("chgevent.id") + "");
        this.getPageCache().put("actiontype", category.getLong("actiontype.id") + "");
        // 通过变动类型获取变动策略
        HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hpfs_chgstrategy");
        // Loads one strategy for the category; the category F7 offers only categories that an
        // enabled strategy references.
        DynamicObject strategy = strategyHelper.loadDynamicObject(new QFilter[]{new QFilter("chgcategory", "=",
                categoryId)});
        this.getPageCache().put("chgstrategy", strategy.getLong("id") + "");
        // 通过变动策略获取变动档案
        HRBaseServiceHelper strategyConfigHelper = new HRBaseServiceHelper("hpfs_affstrategyentry");
        DynamicObject[] strategyConfig = strategyConfigHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("chgstrategy", "=",
                strategy.getLong("id"))});
        // Only entries whose tactic has a change object count. tacticList holds each tactic once
        // in entry order, and tacticMap groups all its entries by tactic id, so one tactic can
        // have several config rows; later code reads name, stage and index from the first row.
        List<DynamicObject> tacticList = Arrays.stream(strategyConfig)
                .filter(row -> HRStringUtils.isNotEmpty(row.getString("chgtactic.chgobject")))
                .map(row -> row.getDynamicObject("chgtactic"))
                .distinct()
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> tacticMap = Arrays.stream(strategyConfig)
                .filter(row -> HRStringUtils.isNotEmpty(row.getString("chgtactic.chgobject")))
                .collect(Collectors.groupingBy(row -> row.getLong("chgtactic.id")));
        List<String> tacticIds = tacticList.stream()
                .map(row -> String.valueOf(row.getLong("id")))
                .collect(Collectors.toList());
        // After JSON the Long keys become strings, which is why other methods look groups up with
        // id + "".
        this.getPageCache().put("strategyTactics", SerializationUtils.toJsonString(tacticMap));
        this.getPageCache().put("strategyTacticIds", SerializationUtils.toJsonString(tacticIds));
    }

}
