/*
 * Stand-in for the host platform's entry (grid) control: records which of its fields must be filled.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    public EntryGrid(String key) {
        super(key);
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        record("mustInput:" + fieldKey, mustInput);
    }
}
