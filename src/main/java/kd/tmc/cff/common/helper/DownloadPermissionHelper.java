/*
 * Stops an export when the current user lacks the export permission item on the shown form's app
 * and form id, by throwing a business exception.
 */
package kd.tmc.cff.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 引出文件的下载权限
 */
public class DownloadPermissionHelper {

    /** 引出数据的权限项 */
    public static final String EXPORT_PERM_ITEM = "export";

    /** 当前用户没有页面的引出权限时，不给下载 */
    public static void controlExportPermission(String url, IFormView view) {
        String formId = view.getFormShowParameter().getFormId();
        // Passing the check returns quietly; failing throws, so callers depend on the exception to
        // stop the download.
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(),
                formId, EXPORT_PERM_ITEM)) {
            throw new KDBizException(ResManager.loadKDString("无“引出数据”的权限，请联系管理员。", "DownloadPermissionHelper_0", "tmc-cff-common"));
        }
    }
}
