/*
 * Adjusts list and form views that were opened with the custom parameter
 * param_from_link_search_child set to true, and every public method except fromLinkSearchChild
 * does nothing unless that flag is set. removeListFilterContainerFilters runs inside a set-filter
 * event. It strips the filters that the list container added, keeps only those passed through the
 * show parameter's list filter parameter, and then clears the main-org and special data-permission
 * filters. hideControl and showControl read the same flag from the view's own show parameter and
 * change the visibility of the given control keys.
 */
package kd.tmc.cff.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 从联查子页面出来的页面作出特殊处理
 */
public class LinkSearchSubFormUtils {
    public static final String OPERATION_STATUS = "OperationStatus";

    /**
     * Returns true only when the parameter holds Boolean true; a missing parameter or false gives
     * false, and a non-Boolean value under that key fails the cast with ClassCastException.
     */
    public static boolean fromLinkSearchChild(ListShowParameter listShowParameter) {
        Boolean isFormLinkSearchChild = (Boolean) listShowParameter.getCustomParam("param_from_link_search_child");
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            return true;
        }
        return false;
    }

    public static void removeListFilterContainerFilters(ListShowParameter listShowParameter, SetFilterEvent setFilterEvent) {
        // Lists not opened from a link-search child keep every filter, including the main-org and
        // data-permission filters cleared at the end.
        if (!fromLinkSearchChild(listShowParameter)) {
            return;
        }
        Object source = setFilterEvent.getSource();
        // For a BillList source, every QFilter held by the list's own filter, client query filter
        // and query filter parameters becomes a removal candidate.
        if (source instanceof BillList) {
            BillList billList = (BillList) source;
            List<QFilter> needRemoveList = new ArrayList<>();
            FilterParameter filterParameter = billList.getFilterParameter();
            if (CollectionUtils.isNotEmpty(filterParameter.getQFilters())) {
                needRemoveList.addAll(filterParameter.getQFilters());
            }
            FilterParameter clientQueryFilterParameter = billList.getClientQueryFilterParameter();
            if (CollectionUtils.isNotEmpty(clientQueryFilterParameter.getQFilters())) {
                needRemoveList.addAll(clientQueryFilterParameter.getQFilters());
            }
            FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
            if (CollectionUtils.isNotEmpty(queryFilterParameter.getQFilters())) {
                needRemoveList.addAll(queryFilterParameter.getQFilters());
            }

            // Filters that the show parameter supplied are taken back out of the candidates, so
            // the event keeps them; e.g. candidates A, B and C with B in the show parameter remove
            // only A and C from the event's filters.
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            if (CollectionUtils.isNotEmpty(listFilterParameter.getQFilters())) {
                needRemoveList.removeAll(listFilterParameter.getQFilters());
            }
            setFilterEvent.getQFilters().removeAll(needRemoveList);
        } else {
            // Any other source is filtered by property name instead of by filter equality. An
            // empty list filter parameter gives an empty name set, which removes every non-empty
            // filter from all four lists.
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            Set<String> keptProperties = listFilterParameter.getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toSet());
            filterFilter(keptProperties, setFilterEvent.getQFilters());
            filterFilter(keptProperties, setFilterEvent.getCustomQFilters());
            filterFilter(keptProperties, setFilterEvent.getDataPermQFilters());
            filterFilter(keptProperties, setFilterEvent.getBasedataCoreQFilters());

        }
        // Cleared on both branches, so main-org and special data-permission restrictions never
        // apply to a link-search child list.
        setFilterEvent.setMainOrgQFilter(null);
        setFilterEvent.setSpecialDataPermQFilter(null);
    }

    /**
     * Removes in place, through the iterator, every filter whose property is not in keptProperties; a
     * null or empty list is left alone, entries EmptyUtil treats as empty are skipped rather than
     * removed, and the list must support Iterator.remove.
     */
    private static void filterFilter(Set<String> keptProperties, List<QFilter> qFilters) {
        if (EmptyUtil.isEmpty(qFilters)) {
            return;
        }
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if (EmptyUtil.isEmpty(next)) {
                continue;
            }
            if (!keptProperties.contains(next.getProperty())) {
                iterator.remove();
            }
        }
    }

    /**
     * Reads the flag from the view's form show parameter instead of a list show parameter; when
     * the flag is absent or false, visibility is left unchanged.
     */
    public static void hideControl(IFormView iFormView, String... controlKeys) {
        Boolean isFormLinkSearchChild = (Boolean) iFormView.getFormShowParameter().getCustomParam("param_from_link_search_child");
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            iFormView.setVisible(Boolean.FALSE, controlKeys);
        }
    }

    /**
     * Mirror of hideControl: only views opened from a link-search child have the given controls
     * made visible.
     */
    public static void showControl(IFormView iFormView, String... controlKeys) {
        Boolean isFormLinkSearchChild = (Boolean) iFormView.getFormShowParameter().getCustomParam("param_from_link_search_child");
        if (isFormLinkSearchChild != null && isFormLinkSearchChild) {
            iFormView.setVisible(Boolean.TRUE, controlKeys);
        }
    }


}
