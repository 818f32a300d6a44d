/*
 * Shows a single-select tree of parameter groups under one root node, and opens the chosen group's
 * parameter form inside the "appparamflex" container for the organization held in "orgfield".
 * Initial binding, tree clicks and org changes all go through showAppParamView. That method passes
 * org, account book, app and view type to the child form and caches the child's page id. When the
 * child runs "donothing_saveparam", afterDoOperation finds the child by that cached id, serializes
 * its data with boolean defaults filled in, and saves it for the chosen org. It then notifies the
 * user, publishes to a queue and writes an operation log. The save and edit toolbar items switch
 * between editable and read-only states, and checkOrgFieldIsContains sets whether save is enabled
 * based on the user's permitted orgs.
 */
package kd.hr.hpfs.formplugin.appconfig;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.utils.LocalCacheUtils;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hpfs.business.service.PermissionService;
import kd.hr.hpfs.common.enums.AppParamEnum;

public class HpfsAppParamConfigPlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {

    private static final Log LOG = LogFactory.getLog(HpfsAppParamConfigPlugin.class);
    /**
     * Used as the view type for the account book lookup, for the child form's custom params, and
     * for the saved system parameter, so all three stay consistent.
     */
    private static final String VIEW_TYPE_HR = "15";
    /**
     * View id passed to the org filter when choosing the default organization.
     */
    private static final Long VIEW_ID_HR = 25L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only the current request org is filtered; if it passes, the first result becomes the
        // default org. If the list is empty, "orgfield" stays empty and showAppParamView later
        // returns without opening any form.
        List<Long> orgIds = OrgUnitServiceHelper.filterOrg(Collections.singletonList(RequestContext.get().getOrgId()), VIEW_ID_HR, true, true);
        if(!CollectionUtils.isEmpty(orgIds)){
            this.getModel().setValue("orgfield", orgIds.get(0));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView treeView = this.getControl("treeviewap");
        //单选
        treeView.setMulti(false);
        // The root node has an empty parent id and the id "root". That id matches no enum key, so
        // clicking the root opens nothing.
        TreeNode rootNode = new TreeNode("", "root", ResManager.loadKDString("核心人力云", "HpfsAppParamConfigPlugin_0",
                "hr-hpfs-formplugin"));
        treeView.addNode(rootNode);
        treeView.setRootVisible(true);
        for (AppParamEnum value : AppParamEnum.values()) {
            TreeNode childNode = new TreeNode("root",
                    value.getKey(), value.getDesc());
            if(!AppParamEnum.PERSON.getKey().equals(value.getKey())){
                // Children are inserted at each enum value's index, so tree order follows getIndex
                // rather than declaration order. The PERSON group is never added.
                rootNode.addChild(value.getIndex(), childNode);
            }
        }
        this.checkOrgFieldIsContains();
        // The page opens in editing state, with edit hidden and save left visible; itemClick then
        // toggles between the two.
        this.getView().setVisible(Boolean.FALSE, "edit");
        this.getView().setEnable(Boolean.TRUE, "appparamflex");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();

        // Unknown node ids such as "root" resolve to an empty value, and the click is ignored.
        AppParamEnum appParamEnum = AppParamEnum.valueByKey(nodeId.toString());
        if (HRObjectUtils.isEmpty(appParamEnum)) {
            return;
        }

        this.showAppParamView(appParamEnum);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgfield".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the org is undone by writing the old value back, so the field keeps a
                // value once one was set.
                if(newValue == null){
                    this.getModel().setValue("orgfield", e.getChangeSet()[0].getOldValue());
                }
            }

            //没有切换树结构，直接切换组织，要刷新页面
            TreeView treeView = this.getControl("treeviewap");
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // If the focus node carries no "id", the common group is assumed, so the form for the
            // currently focused group is reopened for the new org.
            Object id = focusNode.getOrDefault("id", AppParamEnum.COMMON.getKey());
            AppParamEnum appParamEnum = AppParamEnum.valueByKey(id.toString());
            if (HRObjectUtils.isEmpty(appParamEnum)) {
                return;
            }
            this.checkOrgFieldIsContains();
            this.showAppParamView(appParamEnum);
        }
    }

    private void showAppParamView(AppParamEnum appParamEnum){
        // Groups without a form id have no page to show. With no org selected there is nothing to
        // look up either.
        if(HRObjectUtils.isEmpty(appParamEnum) || HRStringUtils.isEmpty(appParamEnum.getFormId())){
            return;
        }
        DynamicObject orgField = (DynamicObject) this.getModel().getValue("orgfield");
        if(orgField == null){
            return;
        }
        ParameterShowParameter showParameter = new ParameterShowParameter();
        showParameter.setFormId(appParamEnum.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("appparamflex");

        // The account book is looked up with an empty cloud id, the group's app id, the HR view
        // type and the org id.
        Object acctBookId = ParameterReader.queryAcctBookId("", appParamEnum.getAppId(), VIEW_TYPE_HR, orgField.getLong("id"));

        // A missing book becomes 0. For example, when no book is found the child receives
        // acctbookid 0.
        long accountBookId =  (acctBookId == null ? 0 : (Long) acctBookId);
        showParameter.setCustomParam("orgid", orgField.getLong("id"));
        showParameter.setCustomParam("acctbookid", accountBookId);
        showParameter.setCustomParam("paramcloudid", "");
        showParameter.setCustomParam("paramappid", appParamEnum.getAppId());
        showParameter.setCustomParam("viewtype", VIEW_TYPE_HR);
        long userId = RequestContext.get().getCurrUserId();
        // Only administrators get setHasRight(true); for everyone else the show parameter's
        // default right is kept.
        if(PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator)) {
            showParameter.setHasRight(true);
        }
        this.getView().showForm(showParameter);
        // Every call overwrites the cached id, so afterDoOperation always targets the most
        // recently opened child form.
        this.getPageCache().put("paramviewid", showParameter.getPageId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认定位到通用参数节点
        TreeView treeView = this.getControl("treeviewap");
        // Runs after beforeBindData has built the tree, so the common node exists to focus, and
        // its form is shown at once.
        treeView.focusNode(new TreeNode("root", AppParamEnum.COMMON.getKey(), AppParamEnum.COMMON.getDesc()));
        this.showAppParamView(AppParamEnum.COMMON);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        // Without this, itemClick would not receive the save and edit toolbar clicks.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // These branches only toggle visibility and enablement; nothing is written to storage
        // here.
        if("save".equals(itemKey)){
            this.getView().setVisible(Boolean.FALSE, "save");
            this.getView().setVisible(Boolean.TRUE, "edit");
            this.getView().setEnable(Boolean.FALSE, "appparamflex");
        }else if("edit".equals(itemKey)){
            this.getView().setVisible(Boolean.TRUE, "save");
            this.getView().setVisible(Boolean.FALSE, "edit");
            this.getView().setEnable(Boolean.TRUE, "appparamflex");
            // Save becomes visible again here, so its enabled state is recomputed for the current
            // org.
            this.checkOrgFieldIsContains();
        }
    }

    private void checkOrgFieldIsContains(){
        long currUserId = RequestContext.get().getCurrUserId();
        // A null result enables save and a list containing the org enables it. A non-empty list
        // without the org disables it, and an empty list leaves save as it was.
        List<Long> orgs = PermissionService.getUserHasPermOrgs(currUserId, false);

        DynamicObject dy = (DynamicObject)this.getModel().getValue("orgfield");
        if(dy == null) {
            return;
       }
       long orgId = dy.getLong("id");

        if(orgs == null){
            this.getView().setEnable(Boolean.TRUE, "save");
        }else if(!CollectionUtils.isEmpty(orgs)) {
            if (orgs.contains(orgId)) {
                this.getView().setEnable(Boolean.TRUE, "save");
            }else{
                this.getView().setEnable(Boolean.FALSE, "save");
            }
        }
    }

    /**
     * Reads the publish object's account-book flag for the given cloud and app, which decides at
     * save time whether the book id is kept.
     */
    private boolean enableAcctBook(String paramCloudId, String paramAppId) {
        ParamPublishObject paramPO = ParameterReader.getParameterObject(paramCloudId, paramAppId);
        return paramPO.isActBookEnable();
    }

    /**
     * The operation name is always the "save" resource text. The business app id is resolved from
     * the form's app number, and the object id is the current entity.
     */
    protected OpLogAppInfo buildLogInfo(String msg,Long orgId) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        String bizAppNumber = this.getView().getFormShowParameter().getAppId();
        String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber);
        logInfo.setBizAppID(bizAppid);
        //当前实体标识
        logInfo.setBizObjID(this.getView().getEntityId());
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("保存", "ParameterConsolePlugin_10", "bos-parameter"));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    //后台参数子页面的操作
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the child form's save operation is handled; other operations fall through after the
        // base call.
        if("donothing_saveparam".equals(operateKey)){
            String pageId = this.getPageCache().get("paramviewid");
            IFormView parameterView = this.getView().getView(pageId);
            ILogService logService = ServiceFactory.getService(ILogService.class);
            String msg = "";
            // With no cached page id or no live child view, nothing is saved and no notification
            // or log is produced.
            if(pageId != null && parameterView != null) {
                IDataModel parameterModel = parameterView.getService(IDataModel.class);
                DynamicObject dataEntity = parameterModel.getDataEntity();
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
                // Non-database properties are included, while complex properties are skipped, so
                // the JSON holds only simple values.
                binder.setOnlyDbProperty(false);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                jser.setSerializeComplexProperty(false);
                String jsonString = jser.serializeToString(dataEntity, null);
                Map<String, Object> jsonStringMap = SerializationUtils.fromJsonString(jsonString, Map.class);
                DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
                for (IDataEntityProperty p : properties) {
                    // Each boolean property that has a default but no value in the map gets that
                    // default written in. For example, a flag defaulting to true that is absent
                    // from the JSON is saved as true.
                    if (p instanceof BooleanProp && ((BooleanProp) p).getDefValue() != null && jsonStringMap.get(p.getName()) == null) {
                        if ((boolean) ((BooleanProp) p).getDefValue()) {
                            jsonStringMap.put(p.getName(), true);
                        } else {
                            jsonStringMap.put(p.getName(), false);
                        }
                    }
                }
                jsonString = SerializationUtils.toJsonString(jsonStringMap);
                IParameterModel model = (IParameterModel) parameterModel;
                String cloudId = model.getParamCloudId();
                String appId = model.getParamAppId();

                // When account books are disabled for the cloud and app, 0 is stored even if the
                // model holds a book id such as 1234.
                long acctBookId = (!this.enableAcctBook(cloudId, appId)) ? 0 :  model.getAcctBookId();
                DynamicObject orgField = (DynamicObject) this.getModel().getValue("orgfield");
                // The org comes from this form's "orgfield", not from the child model.
                ParameterWriter.saveSystemParameter(cloudId, appId, VIEW_TYPE_HR,orgField.getLong("id") , acctBookId, jsonString);

                // The cached "<accountId>_commonparameters" entry is removed only when the child
                // model's org id equals 100000L.
                if (null != model.getOrgId() && model.getOrgId().equals(100000L)) {
                    LocalCacheUtils.remove(RequestContext.get().getAccountId() + "_commonparameters");
                }
                msg = ResManager.loadKDString("保存成功。", "ParameterConsolePlugin_2", "bos-parameter");
                this.getView().showSuccessNotification(msg);
                //消息相关处理
                this.sendSysParamMq(jsonString, jsonStringMap, model, cloudId, appId, acctBookId);
                OpLogAppInfo logInfo = this.buildLogInfo(msg,orgField.getLong("id"));
                logService.addLog(logInfo);
            }
        }
    }

    /**
     * Any failure while publishing is logged and swallowed, so a broken queue setting never undoes
     * or blocks a save that has already been written. A message is sent only when the saved
     * parameters carry both a region and a queue value; the publisher is closed either way.
     */
    private void sendSysParamMq(String jsonString, Map<String, Object> jsonStringMap, IParameterModel model, String cloudId, String appId, long acctBookId){
        try {
            Object region = jsonStringMap.get("kdsysparametermqregion");
            Object queue = jsonStringMap.get("kdsysparametermqqueue");
            if (region != null && queue != null) {
                MessagePublisher mq = MQFactory.get().createSimplePublisher(region.toString(), queue.toString());
                // Sized for the six entries put below.
                Map<String, Object> systemParameter = new HashMap<>(6);
                systemParameter.put("cloudId", cloudId);
                systemParameter.put("appId", appId);
                systemParameter.put("viewType", model.getViewType());
                systemParameter.put("orgId", model.getOrgId());
                systemParameter.put("acctBookId", acctBookId);
                systemParameter.put("data", jsonString);
                // If publish throws, the publisher is still closed and the exception reaches the
                // outer catch, so the info log is written only after a successful send.
                try {
                    mq.publish(systemParameter);
                } finally {
                    mq.close();
                }
                LOG.info("MQ发送系统参数消息：" + SerializationUtils.toJsonString(systemParameter));
            }
        }catch(Exception exception){
            LOG.error(exception);
        }
    }
}
