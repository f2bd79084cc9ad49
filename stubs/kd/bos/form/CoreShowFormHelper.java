/*
 * Stand-in for the host platform's helper that builds the parameters of pages to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    /** A lookup (F7) list of the entity, multi-select when asked. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
