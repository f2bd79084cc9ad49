/*
 * Stand-in for the host platform's inline size of a page opened as a dialog; the stand-in draws no
 * page, so the size is not kept.
 */
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
