/*
 * Runs a small dialog that links a source entity to a target entity. The opener passes
 * targetEntity, which fills targetenrity when the form is created. The confirm operation returns
 * the chosen source entity's number to the parent. A dirty flag ties the handlers together:
 * propertyChanged sets it, and confirm and the "Yes" answer clear it. While it is set,
 * beforeClosed cancels the close and asks the user whether to leave without saving.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 自定义关系匹配插件
 */
public class ChgGuideAutoMatchEditPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(key, "confirm")) {
            DynamicObject sourceEntity = (DynamicObject) this.getModel().getValue("sourceenrity");
            // Confirm expects sourceenrity to hold a value, and the parent receives only that
            // record's number string.
            this.getView().returnDataToParent(sourceEntity.getString("number"));
            // Clearing the flag means a later close of the dialog does not raise the
            // unsaved-changes prompt for data that was already returned.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String targetEntity = (String) this.getView().getFormShowParameter().getCustomParam("targetEntity");
        this.getModel().setValue("targetenrity", targetEntity);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the model dirty, and beforeClosed reads this flag.
        this.getModel().setDataChanged(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!this.getModel().getDataChanged()) {
            return;
        }
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ChgGuideAutoMatchEditPlugin_0", "hr-hpfs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ChgGuideAutoMatchEditPlugin_1", "hr-hpfs-formplugin"));
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。", "ChgGuideAutoMatchEditPlugin_2", "hr-hpfs-formplugin");
        String changeDesc = getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("savechange", this), btnNameMaps);
        // This close is cancelled here, and the view is closed again from confirmCallBack only if
        // the user chooses to leave.
        e.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the Yes button of the "savechange" prompt, labelled to exit directly, closes the
        // form; Cancel returns to editing and leaves the form open.
        if (HRStringUtils.equals(callBackId, "savechange") && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.getPageCache().put("saveSuccess", "1");
            // The flag must be cleared before close(), or beforeClosed would see changes again and
            // cancel this close as well.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }
}
