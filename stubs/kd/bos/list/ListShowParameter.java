/*
 * Stand-in for the host platform's parameters of a list page: the entity listed, lookup (F7)
 * mode, the filters handed in by the opener (of the list, and of the tree beside it) and how
 * the list shows (title, multi-select, must pick ...).
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private final FilterParameter treeFilterParameter = new FilterParameter();
    private final Map<String, Boolean> showOptions = new HashMap<>();
    private Object selectedRow;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Rows the list opens with selected. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public void setShowFilter(boolean showFilter) {
        showOptions.put("showFilter", showFilter);
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** The row shown as picked when the list opens. */
    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setShowTitle(boolean showTitle) {
        showOptions.put("showTitle", showTitle);
    }

    public void setMultiSelect(boolean multiSelect) {
        showOptions.put("multiSelect", multiSelect);
    }

    public boolean isMultiSelect() {
        return showOptions.getOrDefault("multiSelect", true);
    }

    public void setShowFrequent(boolean showFrequent) {
        showOptions.put("showFrequent", showFrequent);
    }

    public void setShowApproved(boolean showApproved) {
        showOptions.put("showApproved", showApproved);
    }

    public void setShowUsed(boolean showUsed) {
        showOptions.put("showUsed", showUsed);
    }

    /** Whether the list queries its rows; a list that doesn't shows none. */
    public void setLoadData(boolean loadData) {
        showOptions.put("loadData", loadData);
    }

    public boolean isLoadData() {
        return showOptions.getOrDefault("loadData", true);
    }

    public void setMustInput(boolean mustInput) {
        showOptions.put("mustInput", mustInput);
    }

    /** 0: the standard lookup list, 1 and up: the compact ones. */
    public void setF7Style(int f7Style) {
        showOptions.put("compactF7", f7Style != 0);
    }

    public void setHasRight(boolean hasRight) {
        showOptions.put("hasRight", hasRight);
    }
}
