/*
 * Stand-in for the shared treasury library's property-picker parameters: the entity whose
 * properties are offered, the page and plugin that hear the pick under an action id, and what is
 * offered (referenced records' properties, the primary key, one or several picks).
 */
package kd.tmc.fbp.formplugin.common.selectprop;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelectEntityPropParam {

    private final String entityNumber;
    private final IFormView view;
    private final AbstractFormPlugin plugin;
    private final String actionId;
    private boolean multiSelect;
    private Boolean includeRefProp = Boolean.FALSE;
    private Boolean includePKField = Boolean.FALSE;

    private SelectEntityPropParam(String entityNumber, IFormView view, AbstractFormPlugin plugin, String actionId) {
        this.entityNumber = entityNumber;
        this.view = view;
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public static SelectEntityPropParam build(String entityNumber, IFormView view, AbstractFormPlugin plugin, String actionId) {
        return new SelectEntityPropParam(entityNumber, view, plugin, actionId);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public IFormView getView() {
        return view;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** Whether the entities themselves are offered beside their properties: this picker offers none, so it is not kept. */
    public SelectEntityPropParam setIncludeEntity(Boolean includeEntity) {
        return this;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public SelectEntityPropParam setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    public Boolean getIncludeRefProp() {
        return includeRefProp;
    }

    public SelectEntityPropParam setIncludeRefProp(Boolean includeRefProp) {
        this.includeRefProp = includeRefProp;
        return this;
    }

    public Boolean getIncludePKField() {
        return includePKField;
    }

    public SelectEntityPropParam setIncludePKField(Boolean includePKField) {
        this.includePKField = includePKField;
        return this;
    }
}
