/*
 * Before the change action form saves, checks the code and name, and a derived withdraw pair,
 * against the message-collaboration action store through ChgNameValidateService, and cancels the
 * save when either check returns -1. Otherwise it creates or updates both actions through the hrcs
 * IHRCSMsgService and writes the returned IDs into the form's action and backaction fields. Both
 * checks finish before any write, so a conflict on the withdraw pair leaves nothing saved
 * remotely.
 */
package kd.hr.hpfs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hpfs.formplugin.service.ChgNameValidateService;
import kd.sdk.hr.hpfs.common.constants.ChgConstants;

/**
 * @Description 变动操作编辑页面插件
 **/
public class ChgActionEditPlugin extends HRDataBaseEdit implements ChgConstants {

    private final static Log LOGGER = LogFactory.getLog(ChgActionEditPlugin.class);
    /**
     * Helper bound to the hbss_action entity, shared by every instance; syncHBSSAction uses it to
     * load an existing action or build an empty one.
     */
    private final static HRBaseServiceHelper ACTION_HELPER = new HRBaseServiceHelper("hbss_action");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the save operation triggers the sync; other operations get just the base-class
        // handling.
        if(HRStringUtils.equals(key, "save")) {
            saveAction(args);
        }
    }

    private void saveAction(BeforeDoOperationEventArgs args) {
        // 校验变动操作编码/名称
        DynamicObject chgCategory = (DynamicObject) getModel().getValue("chgcategory");
        // Both actions are filed under the action type of the selected change category.
        long actionTypeId = chgCategory.getLong("actiontype_id");
        String number = (String) getModel().getValue("number");
        String name = ((OrmLocaleValue)getModel().getValue("name")).getLocaleValue();
        Long hbssActionId = ChgNameValidateService.getInstance().getHBSSActionId(name, actionTypeId, number);
        if (validateRepeatHbssActionId(args, hbssActionId)) {
            return;
        }
        String backMsg = ResManager.loadKDString("撤回","ChgActionEditPlugin_4","hr-hpfs-formplugin");
        // 校验撤回变动操作编码名称
        String backNum = number+"_BACK";
        String backName = name+"_"+backMsg;
        Long hbssBackActionId = ChgNameValidateService.getInstance().getHBSSActionId(backName, actionTypeId, backNum);
        if (validateRepeatHbssActionId(args, hbssBackActionId)) {
            return;
        }
        // 保存到消息中心操作
        String desc = ((OrmLocaleValue)getModel().getValue("description")).getLocaleValue();
        // The service's ID is passed on, so an existing action is updated and 0 creates a new one;
        // the saved ID is then stored in the form field.
        Long actionId = syncHBSSAction(number, name, hbssActionId, actionTypeId, desc);
        getModel().setValue("action",actionId);
        Long backActionId = syncHBSSAction(backNum, backName, hbssBackActionId, actionTypeId,
            HRStringUtils.isEmpty(desc)?"":desc+"_"+backMsg);
        getModel().setValue("backaction",backActionId);
    }

    private boolean validateRepeatHbssActionId(BeforeDoOperationEventArgs args, Long hbssActionId) {
        // -1 is the service's duplicate result: an error is shown, the save is cancelled, and true
        // tells the caller to stop.
        if (hbssActionId==-1L) {
            getView().showErrorNotification(ResManager.loadKDString("编码或名称在消息协同中有重复，请修改。",
                "ChgActionEditPlugin_0","hr-hpfs-formplugin"));
            args.setCancel(true);
            return true;
        }
        return false;
    }


    /**
     * 按ID加载消息中心的操作（ID为0时新建一条），设置编码、名称等字段后保存到消息中心。
     * @param number 操作编码
     * @param name 操作名称
     * @param id 消息中心中已有的操作ID，0表示新建
     * @param actionTypeId 所属的操作类型
     * @param desc 描述，为空时不设置
     * @return Long 保存后的操作ID
     */
    private Long syncHBSSAction(String number, String name, Long id, Long actionTypeId, String desc) {
        // 保存到消息中心操作
        DynamicObject actionDy;
        // For a new action one generated long ID fills both id and masterid.
        if (id!=0L) {
            actionDy = ACTION_HELPER.loadSingle(id);
        } else {
            actionDy = ACTION_HELPER.generateEmptyDynamicObject();
            Long newId = ORM.create().genLongId("hbss_action");
            actionDy.set("id", newId);
            actionDy.set("masterid", newId);
        }
        actionDy.set("name", name);
        actionDy.set("number", number);
        if (HRStringUtils.isNotEmpty(desc)) {
            actionDy.set("description", desc);
        }
        actionDy.set("actiontype", actionTypeId);
        actionDy.set("status", "C");
        actionDy.set("enable", "1");
        // The remote save returns the stored action's ID, which is cast to Long.
        return (Long) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSMsgService", "saveActionDy", new Object[]{actionDy});
    }

}
