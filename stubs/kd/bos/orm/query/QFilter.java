/*
 * Stand-in for the host platform's query condition: property, compare operator and value, with
 * nested "and"/"or" conditions. The in-memory store evaluates it on records (dotted paths, entry
 * rows: any row may match), with AND binding tighter than OR as in SQL. Its text (toString) is
 * SQL-like, and of reads such a text back.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Holds one comparison and a list of nested "and"/"or" conditions; and and or append to that list
 * and return this same object. test reads the chain left to right: an "or" starts a new group, an
 * "and" joins the current group, and the result is true when any group holds, so a and b or c acts
 * as (a && b) || c. Values pass through normalize before compare: a record becomes its key, a
 * boolean "1" or "0", and a date or a yyyy-MM-dd text its milliseconds. Texts that read as numbers
 * are compared as BigDecimal. Null and "" count as equal and sort below every other value. A path
 * that runs through entry rows gives several values, and the condition holds when any one of them
 * matches. toString writes a text that the tokenizer in of reads back, and toSerializedString and
 * fromSerializedString do the same through JSON.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = expressValue;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter qFilter) {
        nests.add(new QFilterNest("and", qFilter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter qFilter) {
        nests.add(new QFilterNest("or", qFilter));
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expressValue);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean withChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This condition and its nested ones as JSON text; fromSerializedString reads it back. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        json.put("express", expressValue);
        JSONArray nested = new JSONArray();
        for (QFilterNest nest : nests) {
            nested.add(new JSONObject(true).fluentPut("op", nest.op).fluentPut("filter", nest.filter.toJson()));
        }
        json.put("nests", nested);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"), json.getBooleanValue("express"));
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONObject nest = nested.getJSONObject(i);
            filter.nests.add(new QFilterNest(nest.getString("op"), fromJson(nest.getJSONObject("filter"))));
        }
        return filter;
    }

    /** Whether the record meets this condition and its nested ones. */
    public boolean test(DynamicObject row) {
        boolean anyGroup = false;
        boolean group = testSelf(row);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.op)) {
                anyGroup |= group;
                group = nest.filter.test(row);
            } else {
                group = group && nest.filter.test(row);
            }
        }
        return anyGroup || group;
    }

    private boolean testSelf(DynamicObject row) {
        String op = cp.trim().toLowerCase();
        Object expected = expressValue && value instanceof String ? first(resolve(row, (String) value)) : value;
        for (Object actual : resolve(row, property)) {
            if (matches(op, actual, expected)) {
                return true;
            }
        }
        return false;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Values at a dotted path; entry rows fan out, so a path may give several values. A number is itself. */
    private static List<Object> resolve(DynamicObject row, String path) {
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.singletonList(new BigDecimal(path));
        }
        List<Object> current = Collections.singletonList(row);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(part)) {
                    Object got = ((DynamicObject) item).get(part);
                    if (got instanceof Collection) {
                        next.addAll((Collection<?>) got);
                    } else {
                        next.add(got);
                    }
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        return current.isEmpty() ? Collections.singletonList(null) : current;
    }

    private static boolean matches(String op, Object actual, Object expected) {
        switch (op) {
            case "=":
                return compare(actual, expected) == 0;
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            case ">":
                return compare(actual, expected) > 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<":
                return compare(actual, expected) < 0;
            case "<=":
                return compare(actual, expected) <= 0;
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "like":
                return actual != null && like(normalize(actual).toString(), expected.toString());
            case "is null":
                return normalize(actual) == null || "".equals(normalize(actual));
            case "is not null":
                return !matches("is null", actual, expected);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + op);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static boolean contains(Object values, Object actual) {
        Collection<?> candidates;
        if (values instanceof Collection) {
            candidates = (Collection<?>) values;
        } else if (values instanceof Object[]) {
            candidates = Arrays.asList((Object[]) values);
        } else {
            candidates = Collections.singletonList(values);
        }
        for (Object candidate : candidates) {
            if (compare(actual, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return ((Date) new DynamicProperty("date", "date", null).convert(value)).getTime();
        }
        return value;
    }

    private static boolean isNumber(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Compares two stored values as conditions and sorting do: numbers by value, records by key. */
    public static int compare(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a);
            boolean bEmpty = b == null || "".equals(b);
            return aEmpty && bEmpty ? 0 : aEmpty ? -1 : 1;
        }
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    /** E.g. {@code billstatus = 'C' and (org.id in (1, 2))}; a field compared with a field stays bare. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp);
        if (!cp.trim().toLowerCase().endsWith("null")) {
            text.append(' ').append(expressValue ? value : literal(value));
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return text.toString();
    }

    private static String literal(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                items.add(literal(item));
            }
            return "(" + String.join(", ", items) + ")";
        }
        Object plain = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : normalize(value);
        return plain == null ? "null" : plain instanceof Number ? plain.toString() : "'" + plain.toString().replace("'", "''") + "'";
    }

    /** Reads a condition text such as toString gives, e.g. "1!=1" or "enable = '1' and (org in (1, 2))". */
    public static QFilter of(String text) {
        Parser parser = new Parser(text);
        try {
            QFilter filter = parser.chain();
            if (parser.pos == parser.tokens.size()) {
                return filter;
            }
        } catch (IndexOutOfBoundsException e) {
            // the text ends inside a condition
        }
        throw new IllegalArgumentException("cannot read condition: " + text);
    }

    /** Reads terms joined by and/or into one chain, as the nests hold them. */
    private static final class Parser {

        private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|<=|>=|[=<>(),]|[^\\s=<>!(),']+)");

        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            java.util.regex.Matcher matcher = TOKEN.matcher(text);
            while (matcher.find() && matcher.group(1) != null) {
                tokens.add(matcher.group(1));
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean take(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        QFilter chain() {
            QFilter head = term();
            while (true) {
                if (take("and")) {
                    head.and(term());
                } else if (take("or")) {
                    head.or(term());
                } else {
                    return head;
                }
            }
        }

        private QFilter term() {
            if (take("(")) {
                QFilter inner = chain();
                take(")");
                return inner;
            }
            String property = tokens.get(pos++);
            String cp = tokens.get(pos++).toLowerCase();
            if ("not".equals(cp) || "is".equals(cp)) {
                cp += " " + tokens.get(pos++).toLowerCase();
            }
            if ("is null".equals(cp)) {
                return new QFilter(property, cp, null);
            }
            if (cp.endsWith("in")) {
                List<Object> values = new ArrayList<>();
                take("(");
                while (!take(")")) {
                    Object item = value();
                    if (item instanceof Collection) {
                        values.addAll((Collection<?>) item);
                    } else {
                        values.add(item);
                    }
                    take(",");
                }
                return new QFilter(property, cp, values);
            }
            String next = peek();
            boolean field = !next.startsWith("'") && !"null".equalsIgnoreCase(next) && !next.matches("-?[\\d.]+");
            return field ? new QFilter(property, cp, tokens.get(pos++), true) : new QFilter(property, cp, value());
        }

        private Object value() {
            String token = tokens.get(pos++);
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            return "null".equalsIgnoreCase(token) ? null : new BigDecimal(token);
        }
    }

    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
