/*
 * Stand-in for the host platform's entry grid control; its columns are the page's field controls.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {

    private final IFormView view;

    public EntryGrid(String key, IFormView view) {
        super(key);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
