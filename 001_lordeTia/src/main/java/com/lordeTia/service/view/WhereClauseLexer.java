/*
 * Splits a join condition into COLUMN, STRING, RELOP, LOGOP and EXPR tokens in one left-to-right
 * pass. Outside quotes, characters accumulate into a column token until an operator or parenthesis
 * ends it; whitespace is dropped and does not end a token. Example: a.x>=b.y && c='q' gives COLUMN
 * a.x, RELOP >=, COLUMN b.y, LOGOP &&, COLUMN c, RELOP = and STRING 'q'.
 */
package com.lordeTia.service.view;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Splits the where clause of a table join into tokens.
 */
@Component
public class WhereClauseLexer
{
    public List<Token> getTokens(String expr) {
        if (expr == null) {
            return new ArrayList<Token>(0);
        }

        boolean isReadingDoubleQuotedString = false;
        boolean isReadingQuotedString = false;
        // Set after a two-character operator so that its second character, already stored in the
        // operator token, is not read again.
        boolean skipChar = false;
        String token = "";
        List<Token> tokens = new ArrayList<Token>();

        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);

            if (skipChar) {
                skipChar = false;
                continue;
            }

            Character chNext = this.getNextChar(expr, i);

            // ignore whitespaces (unless in quotes)
            if (StringUtils.isWhitespace("" + ch) && !isReadingDoubleQuotedString && !isReadingQuotedString) {
                continue;
            }

            if (ch == '\"') {
                if (isReadingDoubleQuotedString) {
                    // check for escaping
                    if (expr.charAt(i - 1) == '\\') {
                        token += ch;
                        continue;
                    }

                    token = token.replace("\\\"", "\"");
                    tokens.add(new Token(TokenType.STRING, token));
                    token = "";
                }
                // Toggling both opens and closes the string; the double quotes themselves are
                // never added to the token.
                isReadingDoubleQuotedString = !isReadingDoubleQuotedString;
            } else if (ch == '\'') {
                // catch characters like 'q' (which are quoted inside)
                if (isReadingQuotedString) {
                    // Unlike double-quoted strings, single-quoted ones keep both quotes, so 'q' is
                    // stored with its quotes.
                    tokens.add(new Token(TokenType.STRING, token + ch));
                    token = "";
                } else {
                    token += ch;
                }

                isReadingQuotedString = !isReadingQuotedString;
            } else if (isReadingDoubleQuotedString || isReadingQuotedString) {
                token += ch;
            } else {
                // An operator or parenthesis first flushes any pending column token, which keeps
                // the column and operator tokens in their input order.
                if (ch == '(' || ch == ')' || ch == '=' || ch == '>' || ch == '<' || isDoubleCharacter(ch, chNext)) {
                    // add the previous column token
                    if (!"".equals(token)) {
                        tokens.add(new Token(TokenType.COLUMN, token));
                        token = "";
                    }

                    // and don't forget the operator
                    Token t = new Token();
                    if (ch == '(' || ch == ')') {
                        t.setType(TokenType.EXPR);
                    } else if ((ch == '&' && chNext != null && chNext == '&') || (ch == '|' && chNext != null && chNext == '|')) {
                        t.setType(TokenType.LOGOP);
                    } else {
                        t.setType(TokenType.RELOP);
                    }

                    t.setValue("" + ch);
                    // two-character operators
                    if (isDoubleCharacter(ch, chNext)) {
                        t.setValue(t.getValue() + chNext);
                    }

                    tokens.add(t);

                    if (isDoubleCharacter(ch, chNext)) {
                        skipChar = true;
                    }
                } else {
                    token += ch;
                }
            }
        }

        // Flushes a trailing column, such as the b in a=b, which no operator follows.
        if (!"".equals(token)) {
            tokens.add(new Token(TokenType.COLUMN, token));
        }

        return tokens;
    }

    private boolean isDoubleCharacter(char ch, Character chNext) {
        return (ch == '>' && chNext != null && chNext == '=')
            || (ch == '<' && chNext != null && chNext == '=')
            || (ch == '!' && chNext != null && chNext == '=')
            || (ch == '&' && chNext != null && chNext == '&')
            || (ch == '|' && chNext != null && chNext == '|');
    }

    /**
     * Returns null at the last character, so each operator check guards against a missing
     * successor.
     */
    private Character getNextChar(String expr, int i) {
        Character chNext = null;
        if (expr.length() > i + 1) {
            chNext = expr.charAt(i + 1);
        }

        return chNext;
    }
}
