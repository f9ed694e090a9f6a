// Stand-in for the sibling module's logic-expression parser: AND/OR text with parentheses to OR-ed groups of AND-ed operands.
package kd.tdc.tdcs.common.util;

import java.util.ArrayList;
import java.util.List;

public class LogicExpressionParserUtils {

    /** E.g. "(T0) AND ((T1) OR (T2))" gives [[T0, T1], [T0, T2]]; malformed text throws IllegalArgumentException. */
    public static List<List<String>> parse(String expression, String andToken, String orToken) {
        Parser parser = new Parser(tokens(expression, andToken, orToken), andToken, orToken);
        List<List<String>> result = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in: " + expression);
        }
        return result;
    }

    // Tokens: "(", ")", the two operators, and operands (the words between them, joined by one space).
    private static List<String> tokens(String expression, String andToken, String orToken) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("empty expression");
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder operand = new StringBuilder();
        for (String word : expression.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")) {
            boolean special = word.equals("(") || word.equals(")") || word.equals(andToken) || word.equals(orToken);
            if (special && operand.length() > 0) {
                tokens.add(operand.toString());
                operand.setLength(0);
            }
            if (special) {
                tokens.add(word);
            } else {
                operand.append(operand.length() > 0 ? " " : "").append(word);
            }
        }
        if (operand.length() > 0) {
            tokens.add(operand.toString());
        }
        return tokens;
    }

    private static final class Parser {

        private final List<String> tokens;
        private final String andToken;
        private final String orToken;
        private int pos;

        Parser(List<String> tokens, String andToken, String orToken) {
            this.tokens = tokens;
            this.andToken = andToken;
            this.orToken = orToken;
        }

        List<List<String>> or() {
            List<List<String>> result = new ArrayList<>(and());
            while (accept(orToken)) {
                result.addAll(and());
            }
            return result;
        }

        List<List<String>> and() {
            List<List<String>> result = factor();
            while (accept(andToken)) {
                List<List<String>> right = factor();
                List<List<String>> product = new ArrayList<>();
                for (List<String> l : result) {
                    for (List<String> r : right) {
                        List<String> group = new ArrayList<>(l);
                        group.addAll(r);
                        product.add(group);
                    }
                }
                result = product;
            }
            return result;
        }

        List<List<String>> factor() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("expression ends early");
            }
            String token = tokens.get(pos++);
            if (token.equals("(")) {
                List<List<String>> inner = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("missing ')'");
                }
                return inner;
            }
            if (token.equals(")") || token.equals(andToken) || token.equals(orToken)) {
                throw new IllegalArgumentException("unexpected '" + token + "'");
            }
            List<List<String>> result = new ArrayList<>();
            result.add(new ArrayList<>(List.of(token)));
            return result;
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }
    }
}
