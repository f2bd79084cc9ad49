/*
 * Stand-in for the host platform's date field control; it records the limits plugins set.
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    public DateEdit(String key) {
        super(key);
    }

    public void setMinDate(Date minDate) {
        record("minDate", minDate);
    }

    public void setMaxDate(Date maxDate) {
        record("maxDate", maxDate);
    }
}
