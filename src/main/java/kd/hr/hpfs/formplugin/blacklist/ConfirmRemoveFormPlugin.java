/*
 * A dialog that confirms removing blacklist entries whose primary keys the opener passes in the
 * "ids" custom parameter. Before binding it shows how many were selected. After a successful
 * "rmconfirm" it loads the entries, deletes them and writes one removal log per entry in a new
 * transaction, then returns the operation key to the parent and closes.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hpfs.business.utils.BlacklistUtils;

public class ConfirmRemoveFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object ids = formShowParameter.getCustomParam("ids");
        // Only a List is counted; any other value leaves the tip label unchanged.
        if (ids instanceof List){
            int size = ((List<?>) ids).size();
            Label tipLabel = this.getView().getControl("tiplabel");
            if (!HRObjectUtils.isEmpty(tipLabel)) {
                // With 3 ids the label reads "你已选中3人，请填写移除原因。".
                tipLabel.setText(ResManager.loadKDString("你已选中%s人，请填写移除原因。","ConfirmRemoveFormPlugin_0",
                        "hr-hpfs-formplugin",size));
            }
            // With a single id the whole tip panel is hidden.
            if (size == 1){
                // 只有一条是不显示
                this.getView().setVisible(false,"tippanel");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object ids = formShowParameter.getCustomParam("ids");
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // All three must hold: the operation succeeded, the key is "rmconfirm", and "ids" is a
        // List. Otherwise nothing is deleted and the dialog stays open.
        if (operationResult.isSuccess() && "rmconfirm".equals(operateKey) && ids instanceof List){
            // The new transaction groups the delete with its logs, so a failure can undo both.
            TXHandle required = TX.requiresNew();
            try {
                List<Object> pkList = (List<Object>)ids;
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hpfs_blacklist");
                // 先查询出来实体，为了记录日志
                DynamicObject[] dynamicObjects = baseServiceHelper.loadDynamicObjectArray(pkList.toArray());
                // This must follow the load; loading after the delete would leave nothing to log.
                baseServiceHelper.delete(pkList.toArray());
                Arrays.stream(dynamicObjects).forEach(dy -> {
                    // Every log pairs the removed entry with this dialog's own data, and type "2"
                    // is passed where the add and import paths pass "1".
                    DynamicObject rmDy = this.getModel().getDataEntity();
                    Map<String, Object> logResult = BlacklistUtils.saveBlacklistOperationLog("2", dy, rmDy);
                    // A failed log only shows a notice; it does not roll back, so the delete still
                    // commits and the dialog closes.
                    if (logResult.get("success") instanceof Boolean && !(Boolean) logResult.get("success")){
                        // 日志记录失败时提示用户
                        this.getView().showErrorNotification("fail to remove person for log exe");
                    }
                });

            }catch (Exception ex){
                // Any exception rolls back both the delete and the logs; the dialog shows the
                // failure and stays open.
                this.getView().showErrorNotification(ResManager.loadKDString("移除黑名单失败。","ConfirmRemoveFormPlugin_1",
                        "hr-hpfs-formplugin"));
                required.markRollback();
                return;
            }finally {
                required.close();
            }
            // Reached only when no exception was thrown, which sends the operation key back to the
            // opener.
            this.getView().returnDataToParent(operateKey);
            this.getView().close();
        }
    }
}
