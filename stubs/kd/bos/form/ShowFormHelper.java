/*
 * Stand-in for the host platform's helper that builds the parameters of list pages to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A lookup (F7) list of the form's records. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        ListShowParameter parameter = CoreShowFormHelper.createShowListForm(formId, isMultiSelect);
        parameter.setShowApproved(isShowApproved);
        return parameter;
    }
}
