/*
 * Stand-in for the host platform's event that lets list plugins change the conditions of a list
 * query before it runs.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final transient List<QFilter> qFilters;
    private final transient List<QFilter> customQFilters = new ArrayList<>();
    private final transient List<QFilter> dataPermQFilters = new ArrayList<>();
    private final transient List<QFilter> basedataCoreQFilters = new ArrayList<>();
    private transient QFilter mainOrgQFilter;
    private transient QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    /** Every condition the list query runs with. */
    public List<QFilter> getAllQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        all.addAll(dataPermQFilters);
        all.addAll(basedataCoreQFilters);
        all.add(mainOrgQFilter);
        all.add(specialDataPermQFilter);
        return all;
    }
}
