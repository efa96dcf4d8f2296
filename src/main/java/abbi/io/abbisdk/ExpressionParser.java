package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evaluates an expression whose conditions ExpressionEvaluator has already replaced by values,
 * e.g. "!false && ('Bob' == 'Bob' || 3 > 5)". Operands are true/false, numbers and quoted
 * strings. Operators, from loosest to tightest: || (or), && (and), the comparisons == != > < >= <=,
 * and ! (not). Two operands that both read as numbers compare as numbers, anything else compares
 * as text. As a condition, a number is true when not 0 and a string when not empty. Anything else
 * is an error.
 */
public class ExpressionParser {

    private static final List<String> TWO_CHAR_OPERATORS = Arrays.asList("&&", "||", "==", "!=", ">=", "<=");

    private final List<String> tokens;
    private int position;

    private ExpressionParser(String expression) {
        tokens = tokenize(expression);
    }

    /**
     * @throws IllegalArgumentException when the expression is malformed
     */
    public static boolean parse(String expression) {
        ExpressionParser parser = new ExpressionParser(expression);
        Object value = parser.parseOr();
        if (parser.position < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.position) + "' in: " + expression);
        }
        return isTrue(value);
    }

    private Object parseOr() {
        Object value = parseAnd();
        while (accept("||")) {
            boolean right = isTrue(parseAnd());
            value = isTrue(value) || right;
        }
        return value;
    }

    private Object parseAnd() {
        Object value = parseComparison();
        while (accept("&&")) {
            boolean right = isTrue(parseComparison());
            value = isTrue(value) && right;
        }
        return value;
    }

    private Object parseComparison() {
        Object left = parseUnary();
        String[] operators = {"==", "!=", ">=", "<=", ">", "<"};
        for (String operator : operators) {
            if (accept(operator)) {
                return compare(left, operator, parseUnary());
            }
        }
        return left;
    }

    private Object parseUnary() {
        if (accept("!")) {
            return !isTrue(parseUnary());
        }
        if (accept("(")) {
            Object value = parseOr();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing ')'");
            }
            return value;
        }
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Missing operand");
        }
        String token = tokens.get(position++);
        char first = token.charAt(0);
        if (first == '\'' || first == '"') {
            return ExpressionEvaluator.unescape(token.substring(1, token.length() - 1));
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        try {
            return Double.valueOf(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown operand '" + token + "'");
        }
    }

    private boolean accept(String token) {
        if (position < tokens.size() && tokens.get(position).equals(token)) {
            position++;
            return true;
        }
        return false;
    }

    private static Boolean compare(Object left, String operator, Object right) {
        Double leftNumber = asNumber(left);
        Double rightNumber = asNumber(right);
        int order = (leftNumber != null && rightNumber != null)
                ? Double.compare(leftNumber, rightNumber)
                : String.valueOf(left).compareTo(String.valueOf(right));
        switch (operator) {
            case "==":
                return order == 0;
            case "!=":
                return order != 0;
            case ">=":
                return order >= 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            default:
                return order < 0;
        }
    }

    private static Double asNumber(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        return !String.valueOf(value).isEmpty();
    }

    /**
     * Splits into quoted strings (kept with their quotes), operators, parentheses and words. The
     * words and, or and not stand for &&, || and !.
     */
    private static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = ExpressionEvaluator.skipQuoted(expression, i);
                if (end - i < 2 || expression.charAt(end - 1) != c) {
                    throw new IllegalArgumentException("Unterminated string in: " + expression);
                }
                tokens.add(expression.substring(i, end));
                i = end;
            } else if (i + 1 < expression.length() && TWO_CHAR_OPERATORS.contains(expression.substring(i, i + 2))) {
                tokens.add(expression.substring(i, i + 2));
                i += 2;
            } else if ("()!<>".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-') {
                int end = i + 1;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '.' || expression.charAt(end) == '_')) {
                    end++;
                }
                String word = expression.substring(i, end);
                tokens.add(word.equalsIgnoreCase("and") ? "&&" : word.equalsIgnoreCase("or") ? "||"
                        : word.equalsIgnoreCase("not") ? "!" : word);
                i = end;
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' in: " + expression);
            }
        }
        return tokens;
    }
}
