/*
 * Stand-in for the host platform's formula engine: the variables of an expression, the
 * bracketed names such as "[2016]" in "[2016]+[2015]".
 */
package kd.bos.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {

    private static final Pattern VARIABLE = Pattern.compile("\\[[^\\[\\]]+]");

    public static String[] extractVariables(String expression) {
        List<String> variables = new ArrayList<>();
        Matcher matcher = VARIABLE.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            if (!variables.contains(matcher.group())) {
                variables.add(matcher.group());
            }
        }
        return variables.toArray(new String[0]);
    }
}
