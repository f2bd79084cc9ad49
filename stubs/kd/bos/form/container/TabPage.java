/*
 * Stand-in for the host platform's tab page: its caption can be changed while the page is open.
 */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public TabPage(String key) {
        super(key);
    }

    public void setText(LocaleString text) {
        record("text", text.toString());
    }
}
