/*
 * Stand-in for the shared treasury library's filter-grid helper: builds a filter grid on the
 * header fields of an entity (none without one) and loads a condition saved as JSON into it.
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;

public class EntityFilterHelper {

    public static void initFilterGrid(IFormView view, String filterGridKey, String entityNumber) {
        FilterGrid filterGrid = view.getControl(filterGridKey);
        filterGrid.setEntityFields(entityNumber, entityNumber == null ? new ArrayList<>()
                : new ArrayList<>(EntityMetadataCache.getDataEntityType(entityNumber).getFields().keySet()));
    }

    public static void loadFilterGrid(IFormView view, String filterGridKey, String filterConditionJson) {
        if (filterConditionJson == null || filterConditionJson.isEmpty()) {
            return;
        }
        FilterGrid filterGrid = view.getControl(filterGridKey);
        filterGrid.setFilterCondition(SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class));
    }
}
