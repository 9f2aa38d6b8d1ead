/*
 * Splits an encoded query string into a queue of tokens, where '^', '^OR' and '^NQ' become
 * separator tokens and each text run between them is split into a name, a condition operator and a
 * value. tokenize walks the input once. At each position it first asks matchConditionOperator
 * whether a separator starts there, and otherwise consumes a condition up to the next '^'. The
 * nested TokenType enum and Token record are the output types: VALUE tokens carry name, operator
 * and value, while separator tokens carry only their type.
 */
package com.lordeTia.web.filter.query;

import com.lordeTia.dao.filter.ConditionOperator;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokenizer for the snc-encoded query string.
 */
public class QueryTokenizer {

    public static final String SNC_ENCODED_QUERY_AND = "^";
    public static final String SNC_ENCODED_QUERY_OR = "^OR";
    public static final String SNC_ENCODED_QUERY_NQ = "^NQ";
    /**
     * Because the first group is lazy, the name is the shortest non-empty prefix before an
     * operator match, so the first operator occurrence after at least one character wins and
     * everything after it becomes the value.
     */
    private static final Pattern operatorPattern = Pattern.compile("(.+?)(" + ConditionOperator.getServiceNowOperatorRegex() + ")(.*)?");

    public Queue<Token> tokenize(String input) {
        Queue<Token> tokens = new LinkedList<>();

        int i = 0;
        while (i < input.length()) {
            int operatorLength = matchConditionOperator(tokens, input, i); // ^OR ^NQ ^
            if (operatorLength > 0) {
                i += operatorLength;
                continue;
            }


            int start = i;
            // move i to the next AND or OR token
            // we don't need to deal with NQ separately,
            // since an NQ token also starts with '^'
            while (i < input.length() && input.charAt(i) != '^') {
                i++;
            }

            String token = input.substring(start, i);

            Matcher matcher = operatorPattern.matcher(input.substring(start, i));
            if (!matcher.matches()) {
                // A run with no operator match aborts the whole tokenization, and the tokens
                // gathered so far are discarded with the local queue.
                throw new InvalidTokenException(token);
            }

            String name = matcher.group(1).trim();
            String operator = matcher.group(2).trim();
            String value = matcher.group(3) != null ? matcher.group(3).trim() : null;

            tokens.add(new Token(TokenType.VALUE, name, operator, value));
        }

        return tokens;
    }

    private int matchConditionOperator(Queue<Token> tokens, String input, int i) {
        // ^OR and ^NQ are checked before ^, since both of them start with ^
        if (input.startsWith(SNC_ENCODED_QUERY_OR, i)) {
            tokens.add(new Token(TokenType.OR));
            return SNC_ENCODED_QUERY_OR.length();
        }

        if (input.startsWith(SNC_ENCODED_QUERY_NQ, i)) {
            tokens.add(new Token(TokenType.NQ));
            return SNC_ENCODED_QUERY_NQ.length();
        }

        // Plain '^' is the AND separator, so a trailing '^' at the end of the input still yields
        // an AND token, and '^^' yields two.
        if (input.startsWith(SNC_ENCODED_QUERY_AND, i)) {
            tokens.add(new Token(TokenType.AND));
            return SNC_ENCODED_QUERY_AND.length();
        }

        return 0;
    }

    public
    enum TokenType {
        VALUE (""),
        AND(SNC_ENCODED_QUERY_AND),
        OR(SNC_ENCODED_QUERY_OR),
        NQ(SNC_ENCODED_QUERY_NQ);

        private final String value;

        TokenType(String value) {
            this.value = value;
        }

        public String asHumanReadable() {
            return value;
        }
    }

    public record Token(TokenType type, String name, String operator, String value) {
        Token(TokenType type) {
            this(type, null, null, null);
        }

        @Override
        public String toString() {
            return "Token{name='" + name + "', type='" + type + "', operator='" + operator + "', value='" + value + "'}";
        }
    }
}
