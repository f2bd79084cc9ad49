/*
 * Part of the host platform stand-in: an open page. Opening builds the model from the metadata,
 * creates the plugins the metadata names and calls them in the host's order. It runs operations
 * by type between beforeDoOperation and afterDoOperation, opens child pages and lookups the same
 * way, and hands a closing child's returned data to the opener's close callback. Notifications
 * and confirm boxes are recorded for the start to show; a confirm answer reaches the plugin's
 * confirmCallBack.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadControl;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormConfig;
import kd.bos.mvc.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final List<FormView> VIEWS = new ArrayList<>();
    private static final List<FormView> CLOSING = new ArrayList<>();
    private static int pageCount;
    private static final List<String> SAVING = Arrays.asList("save", "submit", "audit", "enable", "disable");

    protected final FormShowParameter parameter;
    protected final FormConfig config;
    protected final List<AbstractFormPlugin> plugins;
    private final FormView parent;
    private final FormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private FormShowParameter pendingLookup;
    private String lookupField;
    private int lookupRow;
    private boolean copying;

    protected FormView(FormShowParameter parameter, FormView parent, FormConfig config, boolean list) {
        this.parameter = parameter;
        this.parent = parent;
        this.config = config;
        this.model = list ? null : new FormDataModel(config.getEntityType());
        this.plugins = config.createPlugins(list);
        // Page ids here count up from page1 in each run, while the host's page ids are generated
        // unique strings.
        parameter.setPageId("page" + (++pageCount));
        parameter.setRootPageId(parent == null ? parameter.getPageId() : parent.getFormShowParameter().getRootPageId());
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        VIEWS.add(this);
    }

    /** Opens a page: a list for list parameters, else a form. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        if (parameter.getAppId() == null && parent != null) {
            parameter.setAppId(parent.getFormShowParameter().getAppId());
        }
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, parent, FormConfig.get(parameter.getFormId()), false);
        view.open();
        return view;
    }

    /** Pages still open, oldest first. */
    public static List<FormView> getOpenViews() {
        List<FormView> open = new ArrayList<>();
        for (FormView view : VIEWS) {
            if (!view.closed) {
                open.add(view);
            }
        }
        return open;
    }

    public static void closeAll() {
        VIEWS.clear();
        CLOSING.clear();
    }

    /**
     * Ends the user's request: as in the host, a page closed during the request reaches its
     * opener's close callback only now, with what it returned before or after close(). The
     * next request finds every open page's plugins initialized and registered anew, on
     * controls without the listeners of the last request, as the host does on each request,
     * and under a new trace id.
     */
    public static void endRequest() {
        while (!CLOSING.isEmpty()) {
            FormView closing = CLOSING.remove(0);
            if (closing.parent != null) {
                closing.parent.childClosed(closing);
            }
        }
        for (FormView view : getOpenViews()) {
            view.controls.values().forEach(Control::clearListeners);
            EventObject event = new EventObject(view);
            view.plugins.forEach(AbstractFormPlugin::initialize);
            view.plugins.forEach(plugin -> plugin.registerListener(event));
        }
        RequestContext.newRequest();
    }

    /** Hands the page to its plugins, then initialize and registerListener. */
    protected void startPlugins(EventObject event) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            if (model != null) {
                model.addDataModelChangeListener(plugin);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(event));
    }

    protected void open() {
        EventObject event = new EventObject(this);
        startPlugins(event);
        if (parameter.getPkId() != null) {
            model.load(parameter.getPkId());
            plugins.forEach(plugin -> plugin.afterLoadData(event));
        } else if (parent != null && parent.copying) {
            model.copyFrom(parent.model.getDataEntity());
            plugins.forEach(plugin -> plugin.afterCopyData(event));
        } else {
            for (String entryKey : config.getNewRows().keySet()) {
                for (int i = 0; i < config.getNewRows().getIntValue(entryKey); i++) {
                    model.createNewEntryRow(entryKey);
                }
            }
            model.setDataChanged(false);
            plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return config.getEntityType().getName();
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setView(this);
            controls.put(key, control);
            if (control instanceof EntryGrid) {
                for (String field : model.getDataEntityType().getAllEntities().get(key).getFields().keySet()) {
                    ((Container) control).getItems().add(getControl(field));
                }
            } else if (control instanceof Container && !(control instanceof TabPage)) {
                for (String child : ((JSONObject) config.findControl(key)).keySet()) {
                    ((Container) control).getItems().add(getControl(child));
                }
            }
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        Object kind = config.findControl(key);
        if (kind instanceof JSONObject) {
            return ((JSONObject) kind).containsValue("tabpage") ? new Tab(key) : new Container(key);
        }
        if ("spread".equals(kind)) {
            return new SpreadControl(key);
        }
        if (kind instanceof String && ((String) kind).startsWith("billlist:")) {
            return new BillList(key, ((String) kind).substring("billlist:".length()));
        }
        if ("image".equals(kind)) {
            return new Image(key);
        }
        if ("reportfilter".equals(kind)) {
            return new ReportFilter(key);
        }
        if ("label".equals(kind)) {
            return new Label(key);
        }
        if ("tabpage".equals(kind)) {
            return new TabPage(key);
        }
        if ("filtergrid".equals(kind)) {
            return new FilterGrid(key);
        }
        if ("tree".equals(kind)) {
            return new TreeView(key);
        }
        IDataEntityProperty property = baseDataProperty(key);
        if (model != null && model.getProperty(key) instanceof MulBasedataProp) {
            return new MulBasedataEdit(key);
        }
        if (property instanceof TreeEntryProp) {
            return new TreeEntryGrid(key, this);
        }
        if (property instanceof EntryProp) {
            return new EntryGrid(key, this);
        }
        if (property instanceof BasedataProp) {
            return "bos_org".equals(((BasedataProp) property).getBaseEntityId()) ? new OrgEdit(key) : new BasedataEdit(key);
        }
        if (property instanceof DynamicProperty) {
            switch (((DynamicProperty) property).getType()) {
                case "date":
                    return new DateEdit(key);
                case "combo":
                    return new ComboEdit(key);
                case "mulcombo":
                    return new MulComboEdit(key);
                case "text":
                    return new TextEdit(key);
                default:
                    return new FieldEdit(key);
            }
        }
        return new Control(key);
    }

    /** The property of a field; for a multi-select base-data field, that of its fbasedataid. */
    private IDataEntityProperty baseDataProperty(String key) {
        IDataEntityProperty property = model == null ? null : model.getProperty(key);
        IDataEntityProperty multi = property instanceof EntryProp ? ((EntryProp) property).getItemType().getProperty("fbasedataid") : null;
        return multi == null ? property : multi;
    }

    /** The controls asked for so far, by key; plugins record on them what they set. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public FormView getMainView() {
        FormView main = parent;
        while (main != null && main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public List<Object> getActionResult() {
        return new ArrayList<>(messages);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show(parameter, this);
    }

    /** The user opens the lookup (F7) list of a base-data field; null when a listener cancels it. */
    public FormView openLookup(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        BasedataProp property = (BasedataProp) baseDataProperty(fieldKey);
        ListShowParameter listParameter = CoreShowFormHelper.createShowListForm(property instanceof ItemClassProp
                ? (String) model.getValue(((ItemClassProp) property).getTypePropName(), row) : property.getBaseEntityId(),
                model.getProperty(fieldKey) instanceof MulBasedataProp);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, listParameter, model.getProperty(fieldKey));
        edit.fireBeforeF7Select(event);
        return event.isCancel() ? null : openLookup(listParameter, fieldKey, row);
    }

    protected FormView openLookup(ListShowParameter listParameter, String fieldKey, int row) {
        pendingLookup = listParameter;
        lookupField = fieldKey;
        lookupRow = row;
        return show(listParameter, this);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CLOSING.add(this);
    }

    private void childClosed(FormView child) {
        if (child.parameter == pendingLookup) {
            pendingLookup = null;
            if (child.returnData instanceof ListSelectedRowCollection && !((Collection<?>) child.returnData).isEmpty()) {
                lookupPicked(lookupField, lookupRow, (ListSelectedRowCollection) child.returnData);
            }
        }
        CloseCallBack callBack = child.parameter.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), child.returnData);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The user picked rows in the lookup list of a field: the first becomes its value (all, if multi-select). */
    protected void lookupPicked(String fieldKey, int row, ListSelectedRowCollection picked) {
        List<Object> keys = new ArrayList<>();
        picked.forEach(one -> keys.add(one.getPrimaryKeyValue()));
        model.setValue(fieldKey, model.getProperty(fieldKey) instanceof EntryProp ? keys : keys.get(0), row);
        BasedataEdit edit = getControl(fieldKey);
        edit.fireAfterF7Select(new AfterF7SelectEvent(edit, picked));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String spec = config.getOperation(operateKey);
        if (spec == null) {
            throw new IllegalArgumentException(config.getFormId() + " has no operation " + operateKey);
        }
        String[] typeAndEntry = spec.split(":", 2);
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (!execute(typeAndEntry[0], typeAndEntry.length > 1 ? typeAndEntry[1] : null, result)) {
            result = OperationServiceHelper.executeOperate(operateKey, config.getFormId(), getDataEntities(), option);
            if (model != null && result.isSuccess() && SAVING.contains(typeAndEntry[0])) {
                model.setDataChanged(false);
                if (parameter.getStatus() == OperationStatus.ADDNEW) {
                    // A saved new record's page goes on in edit status, as in the host.
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /**
     * Runs an operation that works on the page itself; false for one that the operation service
     * runs on the page's records.
     */
    protected boolean execute(String type, String entryKey, OperationResult result) {
        switch (type) {
            case "newentry":
                model.createNewEntryRow(entryKey);
                return true;
            case "deleteentry":
                if (model.getEntryCurrentRowIndex(entryKey) >= 0) {
                    model.deleteEntryRow(entryKey, model.getEntryCurrentRowIndex(entryKey));
                }
                return true;
            case "close":
                close();
                return true;
            case "copy":
                FormShowParameter copy = new FormShowParameter();
                copy.setFormId(config.getFormId());
                copying = true;
                try {
                    showForm(copy);
                } finally {
                    copying = false;
                }
                return true;
            default:
                return false;
        }
    }

    /** The records an operation of this page works on. */
    protected DynamicObject[] getDataEntities() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected void notify(String kind, String message) {
        messages.add(kind + ": " + message);
    }

    /** Notifications and confirm boxes shown since the last call. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    @Override
    public void download(String url) {
        // The address is only recorded as a message here, while the host has the browser fetch it.
        notify("download", url);
    }

    @Override
    public void showLoading(LocaleString text) {
        // Only the text is recorded, while the host covers the page with a loading mask until
        // hideLoading.
        notify("loading", text.toString());
    }

    @Override
    public void hideLoading() {
        notify("loading", "hidden");
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        notify("message", message + (detail == null || detail.trim().isEmpty() ? "" : " (" + detail.trim() + ")"));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notify("confirm (" + options + ")", message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** The user answers the open confirm box; as in the host, its OK button answers Yes and Cancel No. */
    public void answerConfirm(MessageBoxResult answer) {
        MessageBoxResult result = answer == MessageBoxResult.OK ? MessageBoxResult.Yes
                : answer == MessageBoxResult.Cancel ? MessageBoxResult.No : answer;
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin == listener.getPlugin()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // The flag is only recorded on the control, while the host sends the enabled state to
            // the client.
            getControl(key).record("enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            // The flag is recorded under the row's own key, so one row's setting does not
            // overwrite another's or the whole field's. The host instead sends the cell state to
            // the client.
            getControl(key).record("enable#" + row, enable);
        }
    }

    /** The start shows the model anew after each action, so there is nothing to redraw. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The metadata is only recorded on the control, while the host sends it to the client to
        // rebuild the control.
        getControl(key).record("metadata", metadata);
    }

    /**
     * Draws nothing, like updateView(key), while the host sends the row's current values to the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The user clicks a control; a field of an entry with a row index is a click in that row's
     * cell, which the entry grid's cell-click listeners hear first.
     */
    public void click(String key, int row) {
        for (Map.Entry<String, EntityType> entry : row < 0 ? new HashMap<String, EntityType>().entrySet()
                : model.getDataEntityType().getAllEntities().entrySet()) {
            if (entry.getValue() instanceof EntryType && entry.getValue().getProperty(key) != null) {
                ((EntryGrid) getControl(entry.getKey())).fireCellClick(key, row);
            }
        }
        getControl(key).fireClick();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // The flag is only recorded on the control, while the host shows or hides the control
            // on the client.
            getControl(key).record("visible", visible);
        }
    }
}
