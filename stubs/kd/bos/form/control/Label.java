/*
 * Stand-in for the host platform's label control: it records the text plugins set.
 */
package kd.bos.form.control;

public class Label extends Control {

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        record("text", text);
    }
}
