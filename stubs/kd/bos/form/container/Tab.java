/*
 * Stand-in for the host platform's tab control: its tab pages are its items, the first one
 * current at first; choosing another tells the tab-select listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    /** The user chooses a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        record("currentTab", tabKey);
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
