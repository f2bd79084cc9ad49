/*
 * Stand-in for the host platform's list of the functions its formula and condition editors offer,
 * by category, and its XML form that is handed to the editor.
 */
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionTypes {

    private final Map<String, List<String>> functions = new LinkedHashMap<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        types.functions.put("math", Arrays.asList("ABS", "MAX", "MIN", "ROUND"));
        types.functions.put("date", Arrays.asList("YEAR", "MONTH", "DAY"));
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (Map.Entry<String, List<String>> category : types.functions.entrySet()) {
            xml.append("<FunctionType Name=\"").append(category.getKey()).append("\">");
            for (String function : category.getValue()) {
                xml.append("<Function Name=\"").append(function).append("\"/>");
            }
            xml.append("</FunctionType>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
