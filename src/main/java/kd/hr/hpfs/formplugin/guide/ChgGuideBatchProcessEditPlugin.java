/*
 * Runs a dialog where the user picks several target fields from the options the opener supplies.
 * afterCreateNewData turns the targetFields map into combo items for the targetfield multi-select.
 * Confirm then returns the selected value to the parent. A dirty flag is set on each property
 * change. While it is set, closing is cancelled and the user is asked whether to drop the changes;
 * only the Yes answer clears the flag and closes.
 */
package kd.hr.hpfs.formplugin.guide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChgGuideBatchProcessEditPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener is expected to pass targetFields. Each key becomes an item's stored value and
        // each value its shown caption, so an entry "name" → "Name" gives one item that stores
        // name and shows Name.
        Map<String,String> targetFields = (Map<String,String>) this.getView().getFormShowParameter().getCustomParam("targetFields");
        MulComboEdit mulComboEdit = this.getControl("targetfield");
        List<ComboItem> comboItemList = targetFields.entrySet().stream().map(row -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(row.getKey());
            comboItem.setCaption(new LocaleString(row.getValue()));
            return comboItem;
        }).collect(Collectors.toList());
        // The options replace the combo's items at run time, so only fields offered by the opener
        // can be chosen.
        mulComboEdit.setComboItems(comboItemList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(key, "confirm")) {
            // The parent receives the multi-select value as the model holds it, with no
            // conversion.
            this.getView().returnDataToParent(this.getModel().getValue("targetfield"));
            // Clearing the flag means a later close does not prompt about data already returned.
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change sets the flag that beforeClosed checks.
        this.getModel().setDataChanged(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!this.getModel().getDataChanged()) {
            return;
        }
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ChgGuideBatchProcessEditPlugin_0", "hr-hpfs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ChgGuideBatchProcessEditPlugin_1", "hr-hpfs-formplugin"));
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。", "ChgGuideBatchProcessEditPlugin_2", "hr-hpfs-formplugin");
        String changeDesc = getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("savechange", this), btnNameMaps);
        // Cancelling stops this close; confirmCallBack closes the view again only when the user
        // picks Yes.
        e.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes on the "savechange" prompt leaves the dialog; Cancel keeps the user editing.
        if (HRStringUtils.equals(callBackId, "savechange") && messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.getPageCache().put("saveSuccess", "1");
            // The flag must be false before close(), or beforeClosed would cancel this close
            // again.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

}
