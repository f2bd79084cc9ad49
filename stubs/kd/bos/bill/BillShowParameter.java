/*
 * Stand-in for the host platform's parameters of a bill page to open.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
}
