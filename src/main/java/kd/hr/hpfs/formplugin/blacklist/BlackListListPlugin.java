/*
 * Adds list-side behaviour to the blacklist list. A click on the name column sets an isHyperLink
 * custom parameter on the list's show parameter. beforeDoOperation reads it to let a multi-row
 * modify through, and beforeShowBill reads it to open the record in view status and then clears
 * it. After a successful operation, afterDoOperation opens the log list, the removal dialog or the
 * add-system-person dialog. Both dialogs report back through closedCallBack by action id, which
 * shows a success message when the expected return value arrives and refreshes the list in every
 * case.
 */
package kd.hr.hpfs.formplugin.blacklist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hpfs.business.utils.BlacklistUtils;

public class BlackListListPlugin extends HRDataBaseList {

    /**
     * Clicking the name sets a flag on the list's show parameter. beforeShowBill then opens the
     * record in view state and clears the flag; until then the multi-row modify check is skipped.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (HRStringUtils.equals(fieldName, "name")) {
            this.getView().getFormShowParameter().setCustomParam("isHyperLink", Boolean.TRUE);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        IFormView view = this.getView();
        // Only a list view has selected rows; in any other view the check is skipped.
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Null until a name link has been clicked on this list.
            Boolean isHyperLink = (Boolean) view.getFormShowParameter().getCustomParam("isHyperLink");
            // Example: two rows selected and modify pressed with the flag null or FALSE cancels
            // the operation, while a single row or a pending link click passes.
            if ("modify".equals(operateKey)
                    && selectedRows.size() > 1
                    && (HRObjectUtils.isEmpty(isHyperLink)
                    || !isHyperLink)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("仅支持单个数据修改。", "BlackListListPlugin_0",
                                "hr-hpfs-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // String.valueOf turns a null return into "null", so a dialog closed without data shows no
        // message.
        if ("confirmremove".equals(actionId)) {
            if ("rmconfirm".equals(
                    String.valueOf(closedCallBackEvent.getReturnData()))) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("移除成功。", "BlackListListPlugin_1",
                                "hr-hpfs-formplugin"));
            }
        }
        if ("confirmadd".equals(actionId)) {
            if ("addconfirm".equals(
                    String.valueOf(closedCallBackEvent.getReturnData()))) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "BlackListListPlugin_2",
                                "hr-hpfs-formplugin"));
            }
        }
        // Runs for every callback, whatever the action or result, so the list shows any removals
        // or additions made in the dialogs.
        this.getView().invokeOperation("refresh");
    }

    /**
     * The opened bill's status is changed only when the flag is TRUE; a null or FALSE flag leaves
     * it as the platform chose.
     */
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        BillShowParameter parameter = evt.getParameter();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean isHyperLink = (Boolean) formShowParameter.getCustomParam("isHyperLink");
        // A link open forces view state, once. Otherwise the status chosen by the platform is kept.
        if (isHyperLink != null && isHyperLink) {
            parameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("isHyperLink", Boolean.FALSE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        IFormView view = this.getView();
        // A null or failed result opens nothing.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("showlog".equals(operateKey)) {
                // Opens the generic list form bound to the hpfs_blacklistlog entity in a new main
                // tab.
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("bos_list");
                formShowParameter.setBillFormId("hpfs_blacklistlog");
                this.getView().showForm(formShowParameter);
            }
            if ("rmblacklist".equals(operateKey) && view instanceof IListView) {
                IListView listView = (IListView) view;
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // Collects the primary keys of all selected rows and passes them as ids to the
                // modal removal form, whose close returns through closedCallBack as confirmremove.
                List<Object> pkList = selectedRows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("ids", pkList);
                FormShowParameter formShowParameter =
                        BlacklistUtils.showFormParam(ShowType.Modal,
                                "hpfs_rmblacklist", paramMap, "");
                CloseCallBack removeCallBack = new CloseCallBack(this, "confirmremove");
                BlacklistUtils.showForm(formShowParameter, view, removeCallBack);
            }
            if ("addsysperson".equals(operateKey)) {
                // The add form opens with an empty parameter map, and its close returns through
                // closedCallBack as confirmadd.
                FormShowParameter formShowParameter =
                        BlacklistUtils.showFormParam(ShowType.Modal, "hpfs_addsysperson",
                                new HashMap<>(), "");
                CloseCallBack addCallBack = new CloseCallBack(this, "confirmadd");
                BlacklistUtils.showForm(formShowParameter, view, addCallBack);
            }
        }
    }
}
