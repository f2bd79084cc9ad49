/*
 * Stand-in for the host platform's report filter panel. A search takes every header field of the
 * page as a filter item (a multi-select base data as the list of the records chosen), keeps the
 * query in the report cache under the page id, then tells the search listeners.
 */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;

public class ReportFilter extends Control {

    private final List<SearchListener> listeners = new ArrayList<>();

    public ReportFilter(String key) {
        super(key);
    }

    public void addSearchListener(SearchListener listener) {
        listeners.add(listener);
    }

    /** Folds the panel to its summary line (true) or opens it. */
    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }

    /** The user clicks the panel's search button. */
    @Override
    public void fireClick() {
        search();
    }

    public void search() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject data = getView().getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            Object value = data.get(property.getName());
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection chosen = new DynamicObjectCollection(null);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    chosen.add(row.getDynamicObject("fbasedataid"));
                }
                value = chosen;
            } else if (property instanceof EntryProp) {
                continue;
            }
            param.getFilter().getFilterItems().add(new FilterItemInfo(property.getName(), value));
        }
        ReportCacheManager.getInstance().setReportQueryParam(getView().getPageId(), param);
        for (SearchListener listener : new ArrayList<>(listeners)) {
            listener.search(new SearchEvent(this, param));
        }
    }
}
