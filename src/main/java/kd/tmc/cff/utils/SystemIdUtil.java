/*
 * Reads a system id from a parent view's page cache and returns it as a number, giving 0 when
 * there is no parent view, no cached value or no numeric value.
 */
package kd.tmc.cff.utils;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

public class SystemIdUtil {
    public static Long getParentViewSystemId(IFormView view, String systemProp) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return 0L;
        }
        return getSystemId(parentView.getPageCache().get(systemProp));
    }

    /**
     * A bracketed value keeps only its first element, e.g. [12, 34] gives 12. A value that fails
     * StringUtils.isNumeric gives 0, and digits beyond the long range make parseLong throw
     * NumberFormatException.
     */
    public static long getSystemId(String modelId) {
        if (Objects.isNull(modelId)) {
            return 0L;
        }
        // 数组形式的值取第一个元素
        if (modelId.contains("[")) {
            String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
            modelId = modelIdArr[0].trim();
        }
        if (!StringUtils.isNumeric(modelId)) {
            return 0L;
        }
        return Long.parseLong(modelId);
    }
}
