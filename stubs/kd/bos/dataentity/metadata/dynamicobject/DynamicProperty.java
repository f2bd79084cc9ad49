/*
 * Stand-in for the host platform's field property. The metadata files give each field a type
 * (text, combo, integer, long, decimal, amount, boolean, date, basedata); the type decides the default
 * value and how a value that is set or seeded is converted before it is stored. A date field's
 * default "now" is the time the record is made.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String defaultText;
    private LocaleString displayName;

    public DynamicProperty(String name, String type, String defaultText) {
        this.name = name;
        this.type = type;
        this.defaultText = defaultText;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return convert(defaultText);
    }

    /** The value as stored in a row; some fields read the row's other values to convert it. */
    public Object convert(Object value, DynamicObject holder) {
        return convert(value);
    }

    public Object convert(Object value) {
        String text = value == null ? null : value.toString();
        switch (type) {
            case "integer":
                return text == null || text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return text == null || text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "decimal":
            case "amount":
                return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
                return toDate(value);
            default:
                return text == null ? "" : text;
        }
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        if ("now".equals(text)) {
            return new Date();
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
