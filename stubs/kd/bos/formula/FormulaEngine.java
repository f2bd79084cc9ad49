/*
 * Stand-in for the host platform's formula engine: parses an arithmetic expression and gives its
 * variables. The grammar is numbers, variables (a name, or any text in square brackets such as
 * "[101]"), function calls "NAME(a, b)", round brackets, unary signs and + - * /. A syntax
 * error throws.
 */
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaEngine {

    private final String text;
    private final Set<String> variables = new LinkedHashSet<>();
    private int pos;

    private FormulaEngine(String text) {
        this.text = text;
    }

    /** The variables of the expression, each once, in the order they first appear; "[101]" keeps its brackets. */
    public static String[] extractVariables(String expression) {
        FormulaEngine parser = new FormulaEngine(expression);
        parser.expression();
        if (parser.peek() != 0) {
            throw parser.error("unexpected '" + parser.peek() + "'");
        }
        return parser.variables.toArray(new String[0]);
    }

    private void expression() {
        term();
        while (peek() == '+' || peek() == '-') {
            pos++;
            term();
        }
    }

    private void term() {
        factor();
        while (peek() == '*' || peek() == '/') {
            pos++;
            factor();
        }
    }

    private void factor() {
        char c = peek();
        if (c == '+' || c == '-') {
            pos++;
            factor();
        } else if (c == '(') {
            pos++;
            expression();
            expect(')');
        } else if (c == '[') {
            int close = text.indexOf(']', pos);
            if (close < 0 || close == pos + 1 || text.substring(pos + 1, close).indexOf('[') >= 0) {
                throw error("a variable in [] is unclosed or empty");
            }
            variables.add(text.substring(pos, close + 1));
            pos = close + 1;
        } else if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (Character.isDigit(peekRaw()) || peekRaw() == '.') {
                pos++;
            }
            try {
                Double.parseDouble(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error("bad number " + text.substring(start, pos));
            }
        } else if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (Character.isLetterOrDigit(peekRaw()) || peekRaw() == '_' || peekRaw() == '.') {
                pos++;
            }
            String name = text.substring(start, pos);
            if (peek() == '(') {
                pos++;
                arguments();
            } else {
                variables.add(name);
            }
        } else {
            throw error(c == 0 ? "unexpected end" : "unexpected '" + c + "'");
        }
    }

    /** The arguments of a call, after its "(". */
    private void arguments() {
        if (peek() == ')') {
            pos++;
            return;
        }
        expression();
        while (peek() == ',') {
            pos++;
            expression();
        }
        expect(')');
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    /** The next character after blanks; 0 at the end. */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return peekRaw();
    }

    private char peekRaw() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("formula " + text + ": " + message + " at " + pos);
    }
}
