/*
 * Part of the host platform stand-in: the form parts of a metadata file (see
 * EntityMetadataCache for the fields):
 *   "plugins":     form plugin classes, in the order the page calls them
 *   "listPlugins": list plugin classes of the entity's list
 *   "controls":    {key: kind} for controls that are not fields; a text for a plain control
 *                  ("spread" for a spread control, "filtergrid" for a filter grid, "image" for an
 *                  image that takes uploads, "tree" for a tree, "label" for a label, "reportfilter"
 *                  for a report filter panel, "billlist:<entity>" for a list of the entity's records,
 *                  "tabpage" for a tab page), or {childKey: kind ...} for a container (a tab when
 *                  it holds a tab page)
 *   "operations":  {key: type}, type one of donothing, save, delete, submit, audit, enable,
 *                  disable, close, refresh, new (a list opens the form), export (a list's
 *                  rows), copy (a form opens a new record copied from its own), "newentry:<entry>",
 *                  "deleteentry:<entry>"
 *   "opPlugins":   {key: class} the operation plugin that runs an operation on the server
 *   "listColumns": fields the list shows (default: every header field)
 *   "filterColumns": fields of the list's filter panel (common filter columns)
 *   "newRows":     {entryKey: count} empty rows a new record's entry starts with
 *   "hidden":      fields the page holds but doesn't show (header or entry fields)
 *   "returnType":  the class of what the form returns to its opener (a form whose plugin is not here)
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormConfig {

    private static final Map<String, FormConfig> CACHE = new HashMap<>();

    private final String formId;
    private final JSONObject metadata;

    private FormConfig(String formId) {
        this.formId = formId;
        this.metadata = EntityMetadataCache.getFormMetadata(formId);
    }

    public static synchronized FormConfig get(String formId) {
        return CACHE.computeIfAbsent(formId, FormConfig::new);
    }

    public String getFormId() {
        return formId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    public List<AbstractFormPlugin> createPlugins(boolean list) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        JSONArray classNames = metadata.getJSONArray(list ? "listPlugins" : "plugins");
        for (int i = 0; classNames != null && i < classNames.size(); i++) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(classNames.getString(i)).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + classNames.getString(i) + " of " + formId, e);
            }
        }
        return plugins;
    }

    public AbstractOperationServicePlugIn createOpPlugin(String operateKey) {
        JSONObject classNames = metadata.getJSONObject("opPlugins");
        String className = classNames == null ? null : classNames.getString(operateKey);
        try {
            return className == null ? null : (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plugin " + className + " of " + formId, e);
        }
    }

    public String getOperation(String operateKey) {
        JSONObject operations = metadata.getJSONObject("operations");
        return operations == null ? null : operations.getString(operateKey);
    }

    /** The kind of a control that is not a field: a text, a JSONObject for a container, or null. */
    public Object findControl(String key) {
        return find(metadata.getJSONObject("controls"), key);
    }

    private static Object find(JSONObject controls, String key) {
        if (controls == null) {
            return null;
        }
        if (controls.containsKey(key)) {
            return controls.get(key);
        }
        for (Object child : controls.values()) {
            Object found = child instanceof JSONObject ? find((JSONObject) child, key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<String> getFilterColumns() {
        JSONArray columns = metadata.getJSONArray("filterColumns");
        return columns == null ? new ArrayList<>() : columns.toJavaList(String.class);
    }

    public List<String> getHiddenFields() {
        JSONArray hidden = metadata.getJSONArray("hidden");
        return hidden == null ? new ArrayList<>() : hidden.toJavaList(String.class);
    }

    public String getReturnType() {
        return metadata.getString("returnType");
    }

    public JSONObject getNewRows() {
        JSONObject rows = metadata.getJSONObject("newRows");
        return rows == null ? new JSONObject() : rows;
    }

    public List<String> getListColumns() {
        JSONArray columns = metadata.getJSONArray("listColumns");
        if (columns != null) {
            return columns.toJavaList(String.class);
        }
        return new ArrayList<>(getEntityType().getFields().keySet());
    }
}
