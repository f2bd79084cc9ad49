/*
 * Stand-in for the host platform's page (view) as plugins see it.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The entity the page edits (a list: the entity it lists). */
    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    /** The page this page was opened in, at the top of its openers; null for a top page. */
    IFormView getMainView();

    /** What the page still has to send to the browser (its notifications). */
    List<Object> getActionResult();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    OperationResult invokeOperation(String operateKey);

    /** Runs an operation with options (variables) handed to the operation service. */
    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** Hands the user the file at the URL to download. */
    void download(String url);

    /** Covers the page with a loading mask showing the text, until hideLoading. */
    void showLoading(LocaleString text);

    void hideLoading();

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void updateView();

    /** Changes a control's settings (e.g. a number field's range) while the page is open. */
    void updateControlMetadata(String key, Map<String, Object> metadata);
}
