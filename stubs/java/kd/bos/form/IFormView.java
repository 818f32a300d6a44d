// Stand-in of the platform's form view, implemented by the host's page.
package kd.bos.form;

import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import java.util.List;

public interface IFormView {

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setFormTitle(LocaleString title);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void close();

    <T> T getService(Class<T> type);

    void createControlIndex(List<Control> controls);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void download(String url);

    /** A control redrawn from its new design-time metadata. */
    void updateControlMetadata(String key, Map<String, Object> metadata);
}
