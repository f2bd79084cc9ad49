/*
 * Stand-in for the host platform's ways to show a page.
 */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
