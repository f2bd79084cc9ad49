/*
 * Stand-in for the host platform's confirm-box button sets.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
