/*
 * Stand-in for the host platform's form opening helper.
 */
package kd.bos.form;

public class ShowFormHelper extends CoreShowFormHelper {
}
