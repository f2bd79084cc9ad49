/*
 * Stand-in for the host platform's page control. It records what plugins set on it (visible,
 * enable, caption, limits ...) so the start can show it, and calls the click listeners that
 * plugins registered when the user clicks it.
 */
package kd.bos.form.control;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private final String key;
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The page the control is on. */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void fireClick() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }

    /** Drops the listeners registered on the control, as the host builds its controls anew on each request. */
    public void clearListeners() {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        field.setAccessible(true);
                        ((List<?>) field.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public void record(String setting, Object value) {
        settings.put(setting, value);
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
