/*
 * Stand-in for the host platform's confirm-box answers.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
