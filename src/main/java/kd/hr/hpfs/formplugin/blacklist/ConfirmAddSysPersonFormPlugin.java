/*
 * A dialog for adding in-system employees to the blacklist. The sysperson picker is limited to the
 * admin orgs the current user may manage. beforeDoOperation splits the selected employees into
 * those already on the blacklist as system persons and the rest, which it keeps in passList, and
 * it cancels when every selected employee is already listed. afterDoOperation runs for a
 * successful "addconfirm": it fetches employee data for passList, stamps each entry with the
 * reason and flags, saves the blacklist objects and logs them in a new transaction, then returns
 * the key to the parent and closes. passList must be filled by the before hook before the after
 * hook reads it, and it is cleared afterwards.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hpfs.business.utils.BlacklistUtils;

/**
 * Implements BeforeF7SelectListener so registerListener can attach this instance to the sysperson
 * picker.
 */
public class ConfirmAddSysPersonFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(ConfirmAddSysPersonFormPlugin.class);
    /** 当通过校验时，记录可操作的人员主键 **/
    private volatile List<Long> passList = new CopyOnWriteArrayList<>();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be missing from the form, so the listener is only attached when it
        // exists.
        BasedataEdit sysPerson = this.getControl("sysperson");
        if (Objects.nonNull(sysPerson)){
            sysPerson.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // sysperson is a multi-select basedata field; each row's "fbasedataid" holds one selected
        // person, with employee id and name.
        DynamicObjectCollection syspersonList = dataEntity.getDynamicObjectCollection("sysperson");
        //构建empid与名字映射
        Map<Long, String> empNameMap = syspersonList.stream().collect(Collectors.toMap(person -> person.getDynamicObject("fbasedataid").getLong("employee.id"),
                person -> person.getDynamicObject("fbasedataid").getString("name"), (oldValue, newValue) -> newValue));
        // 构建empId集合
        List<Long> empIds = syspersonList.stream().map(person -> person.getDynamicObject("fbasedataid").getLong("employee.id"))
                .collect(Collectors.toList());
        // Every selected employee id starts as not yet on the blacklist. empIds keeps selection
        // order, and empNameMap keeps the last name seen for an id.
        Map<Long, Boolean> isExistMap = empIds.stream().collect(Collectors.toMap(empId -> empId, empId -> false));
        HRBaseServiceHelper blacklistHelper = new HRBaseServiceHelper("hrpi_blacklist");
        QFilter empIdFilter = new QFilter("employee", "in", empIds);
        QFilter isSysFilter = new QFilter("issysperson", "=", true);
        // The two filters are ANDed, so only system-person blacklist rows for the selected
        // employees are returned.
        DynamicObject[] blackLists = blacklistHelper.query("employee,issysperson,number",new QFilter[]{isSysFilter,empIdFilter});
        // 若重复，设置为true
        Arrays.stream(blackLists).forEach(blackList -> {
            // Any employee with a matching blacklist row is flipped to true.
            isExistMap.put(blackList.getLong("employee.id"), true);
        });
        // 每次校验都需要清空
        Map<Long, String> failMap = new HashMap<>();
        // Cleared on every attempt so ids left from an earlier, rejected attempt are not saved.
        passList.clear();
        // Non-duplicate ids go to this dialog's passList, which afterDoOperation saves.
        for (Long empId : empIds){
            // 存在重复
            if (isExistMap.get(empId)){
                // 最后集合中保存重复的id
                failMap.put(empId,empNameMap.get(empId));
            }else {
                passList.add(empId);
            }
        }
        // Example: with 3 selected and all 3 already listed, an error is shown and the operation
        // is cancelled. With 1 of 3 listed, the names are shown but the operation goes on with the
        // other 2. An empty selection gets neither branch.
        if (empIds.size() != 0 && failMap.size() == empIds.size()){
            // 如果全部都存在黑名单中
            this.getView().showErrorNotification(ResManager.loadKDString("所选人员都已存在黑名单系统中，请重新选择。","ConfirmAddSysPersonFormPlugin_0",
                    "hr-hpfs-formplugin"));
            args.setCancel(true);
        }else if (!CollectionUtils.isEmpty(failMap)){
            // failMap.values().toString() renders the names as a bracketed list, for example
            // "[Zhang, Li]".
            this.getView().showErrorNotification(ResManager.loadKDString("以下人员已存在黑名单中：%s，请重新选择。", "ConfirmAddSysPersonFormPlugin_1",
                    "hr-hpfs-formplugin",failMap.values().toString()));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only for the "addconfirm" operation and only when it succeeded.
        if (operationResult.isSuccess() && "addconfirm".equals(operateKey)){
            // A new transaction, so the save and the logs commit or roll back together, apart from
            // any outer transaction.
            TXHandle required = TX.requiresNew();
            try {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // 加入黑名单原因
                DynamicObject toreason = dataEntity.getDynamicObject("toreason");
                String toreasondetail = dataEntity.getString("toreasondetail");
                // 失败
                Map<Long,String> failMap = new HashMap<>();
                // 成功
                Map<Long,String> passMap = new HashMap<>();
                // 根据id，组装数据,构建人员信息集合
                Map<String, Object> map = BlacklistUtils.queryOutEmpInfoByEmpId(passList);
                Collection<Object> values = map.values();
                // The reason, detail, data source "1" and issysperson "1" are written into the
                // value maps in place, so the lookup below sees them.
                values.stream().forEach(value -> {
                    if (value instanceof Map){
                        Map<String,Object> valueMap = (Map<String,Object>) value;
                        valueMap.put("toreason",toreason);
                        valueMap.put("reasondetail",toreasondetail);
                        valueMap.put("datasource","1");
                        valueMap.put("issysperson","1");
                    }
                });
                List<DynamicObject> blackListDys = new ArrayList<>(map.size());
                // An empty result logs and shows a failure and returns. The finally block still
                // clears passList and closes the transaction, and the dialog stays open.
                if (!CollectionUtils.isEmpty(map)){
                    List<Map<String, Object>> mapList = new ArrayList<>(map.size());
                    // Walking passList keeps mapList in selection order. Ids with no entry in the
                    // result are put in failMap instead of mapList.
                    passList.forEach(empId -> {
                        Object obj = map.get(String.valueOf(empId));
                        if (HRObjectUtils.isEmpty(obj)){
                            failMap.put(empId,"can not find person message");
                        }else if (obj instanceof Map){
                            mapList.add((Map<String, Object>)obj);
                            passMap.put(empId,"success");
                        }
                    });
                    // The data maps become blacklist objects, which are saved and then logged one
                    // by one inside the same transaction.
                    blackListDys = BlacklistUtils.assembleBlackListDy(mapList);

                    // 保存数据
                    BlacklistUtils.saveBlackList(blackListDys.toArray(new DynamicObject[0]));
                    blackListDys.stream().forEach(dy -> {
                        Map<String, Object> logResult = BlacklistUtils.saveBlacklistOperationLog("1",dy,null);
                        // Only an explicit Boolean false counts as a failed log. It is written to
                        // the log but does not roll back the save.
                        if (logResult.get("success") instanceof Boolean && !(Boolean) logResult.get("success")){
                            LOGGER.error("fail.to.record.blacklistlog={}={}",dy.getString("name"),dy.getLong("employee.id"));
                        }
                    });
                }else {
                    LOGGER.error(ResManager.loadKDString("加入黑名单失败。","ConfirmAddSysPersonFormPlugin_2",
                            "hr-hpfs-formplugin"));
                    this.getView().showErrorNotification(ResManager.loadKDString("加入黑名单失败。","ConfirmAddSysPersonFormPlugin_2",
                            "hr-hpfs-formplugin"));
                    return;
                }

            }catch (Exception ex){
                this.getView().showErrorNotification(ResManager.loadKDString("加入黑名单失败。","ConfirmAddSysPersonFormPlugin_2",
                        "hr-hpfs-formplugin"));
                LOGGER.error("fail.to.add.blacklist==",ex);
                // Marking rollback undoes the save and any logs already written in this
                // transaction.
                required.markRollback();
                return;
            }finally {
                // passList is cleared on every path, so the next confirm must go through
                // beforeDoOperation again.
                passList.clear();
                required.close();
            }
            // Reached only after success: a caught exception returns above and the dialog stays open.
            this.getView().returnDataToParent(operateKey);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The picker is a list form, so the show parameter is cast to ListShowParameter to reach
        // its filters.
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // 获取当前用户id
        long userId = RequestContext.get().getCurrUserId();
        // 业务对象
        String entityNumber = "hpfs_blacklist";
        // 权限项
        String permItemId = "47150e89000000ac";
        // 业务对象应用
        String appId = "hpfs";
        // These values are passed by position to getUserAdminOrgsF7 as user, app, entity,
        // permission item, org property name and an empty options map.
        String propName = "adminororg";
        // 控制权限
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper
                .invokeHRMPService("hrcs",
                        "IHRCSBizDataPermissionService",
                        "getUserAdminOrgsF7",
                        new Object[]{userId, appId, entityNumber, permItemId, propName, new HashMap<>()});
        // With permission for all orgs the picker stays unfiltered. Otherwise the list is limited
        // by affiliateadminorg.id, and a serialized adminorg.id filter over the same orgs is
        // passed under "bizQFilterKey".
        if (!result.isHasAllOrgPerm()){
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("affiliateadminorg.id", "in", hasPermOrgs));
            QFilter qFilter = new QFilter("adminorg.id", "in", hasPermOrgs);
            formShowParameter.getCustomParams().put("bizQFilterKey",qFilter.toSerializedString());
        }
    }
}
