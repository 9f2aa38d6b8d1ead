/*
 * Bundles the SQL syntax choices of one dialect: identifier quotes, an optional transient-table
 * keyword, the LIKE operator, whether empty strings are supported, and the name of the count
 * function. Every public constructor funnels into the private five-argument one. That constructor
 * fills a default for anything passed as null: an ANSI LIKE operator without backslash doubling,
 * empty strings SUPPORTED, and COUNT. A static helper also checks whether a JDBC type code is one
 * of the numeric types listed for boolean storage.
 */
package com.lordeTia.mirrordb.dialect;

import com.lordeTia.mirrordb.dialect.like.AnsiLikeOperator;
import com.lordeTia.mirrordb.dialect.like.LikeOperator;

import java.sql.JDBCType;
import java.util.Set;
import java.util.stream.Collectors;

public class Syntax {

    /**
     * Stays null unless a constructor that takes it is used, since no default is applied.
     */
    private final String transientTableKeyword;
    private final LikeOperator likeOperator;
    private final Quotes quotes;
    private final EmptyStrings emptyStrings;
    private final CountClause countClause;

    public Syntax(final Quotes quotes, final String transientTableKeyword) {
        this(quotes, transientTableKeyword, null, null);
    }

    public Syntax(final Quotes quotes, final LikeOperator likeOperator) {
        this(quotes, null, likeOperator, null);
    }
    /**
     * Passes null for empty strings, so these dialects get the SUPPORTED default.
     */
    public Syntax(final Quotes quotes, final LikeOperator likeOperator, final CountClause countClause) {
        this(quotes, null, likeOperator, null, countClause);
    }

    public Syntax(final Quotes quotes) {
        this(quotes, null, null, null);
    }
    public Syntax(final Quotes quotes, final EmptyStrings emptyStrings) {
        this(quotes, null, null, emptyStrings);
    }

    public Syntax(final Quotes quotes, final String transientTableKeyword, final LikeOperator likeOperator) {
        this(quotes, transientTableKeyword, likeOperator, null);
    }

    private Syntax(final Quotes quotes, final String transientTableKeyword, final LikeOperator likeOperator, final EmptyStrings emptyStrings) {
        this(quotes, transientTableKeyword, likeOperator, emptyStrings, null);
    }

    private Syntax(final Quotes quotes, final String transientTableKeyword, final LikeOperator likeOperator, final EmptyStrings emptyStrings, final CountClause countClause) {
        this.quotes = quotes;
        this.transientTableKeyword = transientTableKeyword;
        this.likeOperator = likeOperator == null? new AnsiLikeOperator(false): likeOperator;
        this.emptyStrings = emptyStrings == null? EmptyStrings.SUPPORTED: emptyStrings;
        this.countClause = countClause == null? new CountClause("COUNT"): countClause;
    }

    public Quotes getQuotes() {
        return quotes;
    }

    public String getTransientTableKeyword() {
        return transientTableKeyword;
    }

    public LikeOperator getLikeOperator() {
        return likeOperator;
    }

    public CountClause getCountClause() {
        return countClause;
    }

    public EmptyStrings supportsEmptyString() {
        return emptyStrings;
    }

    public enum EmptyStrings {
        SUPPORTED,
        NOT_SUPPORTED
    }

    /**
     * Holds the java.sql.Types codes of BIT, TINYINT and NUMERIC, so isNumericJdbcType can match
     * the raw integers read from metadata.
     */
    private static final Set<Integer> BOOLEAN_NUMERIC_TYPES = Set.of(JDBCType.BIT, JDBCType.TINYINT, JDBCType.NUMERIC).stream()
            .map(JDBCType::getVendorTypeNumber)
            .collect(Collectors.toSet());

    /**
     * Null gives false. Types.BIT (-7) gives true, and Types.VARCHAR gives false.
     */
    public static boolean isNumericJdbcType(final Integer jdbcType) {
        return jdbcType != null && BOOLEAN_NUMERIC_TYPES.contains(jdbcType);
    }

    public record CountClause(String name) {}
}
