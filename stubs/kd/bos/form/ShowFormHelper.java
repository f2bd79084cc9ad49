/*
 * Stand-in for the host platform's form opening helper.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper extends CoreShowFormHelper {

    /** A lookup (F7) list of the entity; the last argument (the host's list layout) changes nothing here. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect, int f7Style) {
        return createShowListForm(entityNumber, multiSelect);
    }

    /** A lookup (F7) list of the form's records. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter parameter = createShowListForm(formId, isMultiSelect);
        parameter.setShowApproved(isShowApproved);
        return parameter;
    }
}
