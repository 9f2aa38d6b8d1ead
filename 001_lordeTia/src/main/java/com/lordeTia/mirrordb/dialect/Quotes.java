/*
 * Holds an opening and a closing identifier quote, plus a flag for whether field names get quoted
 * at all. Three factories cover double quotes, backticks and square brackets. doQuote always wraps
 * its input, while quoteField checks the flag first and returns the name unchanged when quoting is
 * off.
 */
package com.lordeTia.mirrordb.dialect;

import org.springframework.util.Assert;

public class Quotes {

    private final String leftQuote;
    private final String rightQuote;
    private final Boolean quoteIdentifiers;

    private Quotes(String leftQuote, String rightQuote, Boolean quoteIdentifiers) {
        this.leftQuote = leftQuote;
        this.rightQuote = rightQuote;
        // A null flag becomes false, so the unboxed comparison in quoteField cannot fail on null.
        this.quoteIdentifiers = quoteIdentifiers != null && quoteIdentifiers;
    }

    public String getLeft() {
        return leftQuote;
    }
    public String getRight() {
        return rightQuote;
    }

    public static Quotes getDoubleQuotes(final Boolean quoteIdentifiers) {
        return new Quotes("\"", "\"", quoteIdentifiers);
    }

    public static Quotes getBackTick(final Boolean quoteIdentifiers) {
        return new Quotes("`", "`", quoteIdentifiers);
    }
    public static Quotes getBrackets(final Boolean quoteIdentifiers) {
        return new Quotes("[", "]", quoteIdentifiers);
    }

    /**
     * Returns <code>String</code> wrapped in quotes. Behind the scenes of the method,
     * source value is sanitized to remove any embedded quotes and to avoid possible <em>SQL
     * injection</em>
     *
     * @param value <code>String</code> to quote
     * @return Quoted <code>String</code>
     */
    public String doQuote(final String value) {
        Assert.hasLength(value, "String cannot be null or empty string.");
        // Quote characters are removed, not doubled: with brackets, a]b becomes [ab].
        String strEscaped = value.replace(leftQuote, "");
        strEscaped = strEscaped.replace(rightQuote, "");
        return leftQuote + strEscaped + rightQuote;
    }

    public String quoteField(final String value) {
        // Null or empty input throws IllegalArgumentException even when quoting is off.
        Assert.hasLength(value, "String cannot be null or empty string.");
        if (quoteIdentifiers == false) {
            return value;
        }
        return doQuote(value);
    }

    public Boolean getQuoteIdentifiers() {
        return quoteIdentifiers;
    }
}
