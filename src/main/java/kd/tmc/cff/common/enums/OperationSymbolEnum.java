/*
 * Supplies the formula editor's operator texts and simple checks on an expression string. It
 * covers operator lists, every doubled arithmetic pair, round-bracket balance and square-bracket
 * shape.
 */
package kd.tmc.cff.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 公式编辑的计算符号（运算符树的叶子文本，点击后原样拼入表达式）
 */
public enum OperationSymbolEnum {
    PLUS("+", true),
    MINUS("-", true),
    MULTIPLY("*", true),
    DIVIDE("/", true),
    LEFT_BRACKET("(", false),
    RIGHT_BRACKET(")", false);

    private final String value;
    /** 算术运算符（括号不是） */
    private final boolean numeric;

    OperationSymbolEnum(String value, boolean numeric) {
        this.value = value;
        this.numeric = numeric;
    }

    public String getValue() {
        return value;
    }

    public static String[] getValueOfAllElement() {
        return Arrays.stream(values()).map(OperationSymbolEnum::getValue).toArray(String[]::new);
    }

    public static List<String> listNumericOperationSymbol() {
        return Arrays.stream(values()).filter(symbol -> symbol.numeric).map(OperationSymbolEnum::getValue)
                .collect(Collectors.toList());
    }

    /** 两个算术运算符相连的所有组合，如 "++"、"+*" */
    public static List<String> listTwoNumericOperationSymbolCombination() {
        // With the four arithmetic operators this yields 16 strings, running from "++" to "//".
        List<String> combinations = new ArrayList<>();
        for (String first : listNumericOperationSymbol()) {
            for (String second : listNumericOperationSymbol()) {
                combinations.add(first + second);
            }
        }
        return combinations;
    }

    /** 圆括号成对出现，且右括号不先于与之配对的左括号 */
    public static boolean isPairedBracket(String express) {
        // open counts unmatched left brackets. Dropping below zero means a right bracket came
        // first, so ")(" fails at once, while "(a" ends at 1 and fails the final check.
        int open = 0;
        for (char c : express.toCharArray()) {
            if (c == '(') {
                open++;
            } else if (c == ')' && --open < 0) {
                return false;
            }
        }
        return open == 0;
    }

    /** 方括号成对、不嵌套且内容非空，两个[]元素之间（不计圆括号和空格）不直接相连 */
    public static boolean isPairedSquareBracket(String express) {
        // Round brackets and whitespace are removed first, so "[a] ([b])" becomes "[a][b]" and is
        // caught as adjacent.
        String elements = express.replaceAll("[()\\s]", "");
        // After every non-empty bracket pair without inner brackets is removed, any leftover
        // bracket means an empty, nested or unpaired one, e.g. "[[a]]" leaves "[]" and fails.
        return !elements.contains("][") && !elements.replaceAll("\\[[^\\[\\]]+]", "").matches(".*[\\[\\]].*");
    }
}
