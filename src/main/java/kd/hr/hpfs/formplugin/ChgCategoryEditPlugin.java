/*
 * Before the change category form saves, keeps the category in step with a record in the
 * message-collaboration action type entity (hbss_actiontype). For a category that already has an
 * ID, it rejects a trimmed code or name used by another category or by another action type, then
 * updates the linked action type. For a new category it creates an action type, reuses one whose
 * code and name both match, or cancels the save. The returned action type ID is written into the
 * form's actiontype field.
 */
package kd.hr.hpfs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * @Description 变动类别编辑页面插件
 **/
public class ChgCategoryEditPlugin extends HRDataBaseEdit implements ChgConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if(HRStringUtils.equals(key, "save")) {
            // Helper for the message-collaboration action type entity, used for the duplicate
            // lookups and by both save paths.
            HRBaseServiceHelper actionTypeHelper = new HRBaseServiceHelper("hbss_actiontype");
            long id = getModel().getDataEntity().getLong("id");
            String number = (String)getModel().getValue("number");
            String name = ((OrmLocaleValue)getModel().getValue("name")).getLocaleValue();
            // Trimming both values makes leading or trailing spaces count as duplicates in the
            // lookups below.
            number = strTrim(number);
            name = strTrim(name);
            // A non-zero ID means the category was saved before; 0 takes the new-category branch.
            if (id!=0L) {
                HRBaseServiceHelper chgHelper = new HRBaseServiceHelper("hpfs_chgcategory");
                // Excluding the record's own ID stops an unchanged record from matching itself.
                QFilter notIdFilter =  new QFilter("id", "!=", id);
                QFilter numFilter = new QFilter("number", "=",number);
                QFilter nameFilter = new QFilter("name", "=", name);
                DynamicObject chgByNum = chgHelper.loadDynamicObject(new QFilter[]{numFilter,notIdFilter});
                DynamicObject chgByName = chgHelper.loadDynamicObject(new QFilter[]{nameFilter, notIdFilter});
                // The code is checked before the name, so only the first conflict is reported.
                if ( chgByNum != null ) {
                    getView().showErrorNotification(ResManager.loadKDString("编码已存在，请修改。", "ChgCategoryEditPlugin_3",
                            "hr-hpfs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if( chgByName != null ) {
                    getView().showErrorNotification(ResManager.loadKDString("名称已存在，请修改。", "ChgCategoryEditPlugin_4",
                            "hr-hpfs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The linked action type is excluded in the same way, so its own code and name do
                // not count as a conflict.
                long actionId = getModel().getDataEntity().getLong("actiontype.id");
                QFilter actionNotIdFilter =  new QFilter("id", "!=", actionId);
                QFilter actionNumFilter = new QFilter("number", "=",number);
                QFilter actionNameFilter = new QFilter("name", "=", name);
                DynamicObject actionNumDy = actionTypeHelper.loadDynamicObject(new QFilter[]{actionNumFilter,actionNotIdFilter});
                DynamicObject actionNameDy = actionTypeHelper.loadDynamicObject(new QFilter[]{actionNameFilter, actionNotIdFilter});
                // A match on either code or name in another action type cancels the save.
                if( actionNumDy != null || actionNameDy != null ) {
                    getView().showErrorNotification(ResManager.loadKDString("编码或名称在消息协同中有重复，请修改。", "ChgCategoryEditPlugin_0",
                            "hr-hpfs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The linked action type is read fresh, and updateAction overwrites its fields and
                // saves it.
                DynamicObject actionType = actionTypeHelper.queryOne(actionId);
                updateAction(actionType);

            } else {
                // A new category has no ID to exclude, so code and name are looked up separately
                // across all action types.
                DynamicObject actionTypeByNumber = actionTypeHelper.loadDynamicObject(new QFilter[]{
                        new QFilter("number", "=",number)});
                DynamicObject actionTypeByName = actionTypeHelper.loadDynamicObject(new QFilter[]{
                        new QFilter("name", "=", name)});
                // With no match a new action type is created. It is reused only when code and name
                // hit the same record and its businessdomain is 103010, e.g. both hitting ID 5 in
                // that domain sets actiontype to 5. Code hitting 5 and name hitting 7, or only one
                // hit, cancels.
                if ( actionTypeByNumber == null && actionTypeByName == null) {
                    // 新增保存不存在，则新增一个
                    syncHBSSActionType(actionTypeHelper);
                } else if ( actionTypeByName == null || actionTypeByNumber == null ||
                        actionTypeByName.getLong("id") != actionTypeByNumber.getLong("id")
                        || actionTypeByName.getLong("businessdomain.id") !=
                        actionTypeByNumber.getLong("businessdomain.id") ||
                        !HRStringUtils.equals(String.valueOf(actionTypeByName.getLong("businessdomain.id")), "103010") ) {
                    // 编码或名称只有其中一个存在，或不是同一条记录，或业务领域不是103010
                    getView().showErrorNotification(ResManager.loadKDString("编码或名称在消息协同中有重复，请修改。", "ChgCategoryEditPlugin_0",
                            "hr-hpfs-formplugin"));
                    // Cancelling here means no action type is created or linked.
                    args.setCancel(true);
                }else {
                    // 编码新增保存名称存在，并且是同一个，直接将那个值带出来
                    getModel().setValue("actiontype", actionTypeByName.getLong("id"));
                }
            }
        }
    }


    /**
     * Null or empty values come back unchanged, so trim is called only on non-empty text.
     */
    private String strTrim(String val) {
        if (HRStringUtils.isNotEmpty(val)) {
            val = val.trim();
        }
        return val;
    }


    /**
     * Name, code and description are copied from the model, not from the trimmed locals; the
     * remote save's ID replaces the form's actiontype value.
     */
    private void updateAction(DynamicObject actionType) {
        actionType.set("businessdomain", "103010");
        actionType.set("name", getModel().getValue("name"));
        actionType.set("number", getModel().getValue("number"));
        actionType.set("status", "C");
        actionType.set("enable", "1");
        actionType.set("description", getModel().getValue("description"));
        Long newId = (Long) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSMsgService",
                "saveActionTypeDy", new Object[]{actionType});
        getModel().setValue("actiontype", newId);
    }

    /**
     * No ID is set here, unlike syncHBSSAction; the new action type's ID is the value the remote
     * save returns, which is then linked to the form.
     */
    private void syncHBSSActionType(HRBaseServiceHelper actionTypeHelper) {
        DynamicObject newDy = actionTypeHelper.generateEmptyDynamicObject();
        newDy.set("businessdomain", "103010");
        newDy.set("name", getModel().getValue("name"));
        newDy.set("number", getModel().getValue("number"));
        newDy.set("status", "C");
        newDy.set("enable", "1");
        newDy.set("description", getModel().getValue("description"));
        Long newId = (Long) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSMsgService",
                "saveActionTypeDy", new Object[]{newDy});
        getModel().setValue("actiontype", newId);
    }

}
