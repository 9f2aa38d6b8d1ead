package com.lordeTia.mirrordb.dialect.like;

import java.util.Arrays;

/**
 * Escapes LIKE wildcards in values and renders the matching ESCAPE clause.
 */
public abstract class LikeOperator {
    private static final char ESC = '\\';

    private final char[] wildcardChars;
    private final char escapeCharOpening;
    private final char escapeCharClosing;
    private final boolean usesEscapeClause;
    private final boolean backslashNeedsEscaping;

    public LikeOperator(final boolean backslashNeedsEscaping, final char... wildcardChars) {
        // Uses a backslash as the escape character, has no closing character, and emits an ESCAPE
        // clause.
        this(ESC, '\0', true, backslashNeedsEscaping, wildcardChars);
    }

    public LikeOperator(final char escapeCharOpening, final char escapeCharClosing, final boolean usesEscapeClause, final boolean backslashNeedsEscaping, final char... wildcardChars) {
        this.escapeCharOpening = escapeCharOpening;
        this.escapeCharClosing = escapeCharClosing;
        this.backslashNeedsEscaping = backslashNeedsEscaping;
        // The array is copied, so later changes to the caller's array do not alter the wildcards.
        this.wildcardChars = wildcardChars == null ? new char[0] : Arrays.copyOf(wildcardChars, wildcardChars.length);
        this.usesEscapeClause = usesEscapeClause;
    }

    /**
     * Escapes the provided value by prefixing occurrences of the wildcard characters and the escape characters
     * with the opening escape character, followed by the closing escape character if one is set.
     * Returns the value unchanged if it is <code>null</code> or empty.
     *
     * @param value a <code>String</code> that needs escaping
     * @return escaped version of the provided value, or the <code>value</code> itself if it is <code>null</code> or empty
     */
    public String escape(final String value) {

        if (value == null || value.isEmpty()) {
            return value;
        }

        StringBuilder sb = null;

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if (!needsEscaping(c)) {
                if (sb != null) {
                    sb.append(c);
                }
                continue;
            }

            // The builder is created only at the first character that needs escaping. If none
            // does, the same instance is returned.
            if (sb == null) {
                sb = new StringBuilder(value.length() + 8);
                sb.append(value, 0, i);
            }

            // With a backslash escape, 50%_off becomes 50\%\_off. The escape character is escaped
            // too, so a\b becomes a\\b.
            sb.append(escapeCharOpening).append(c);
            if (escapeCharClosing != 0) {
                sb.append(escapeCharClosing);
            }
        }

        return (sb == null) ? value : sb.toString();
    }

    private boolean needsEscaping(final char c) {
        // NUL is never escaped. Otherwise it would match an unset closing character, which is
        // '\0'.
        if (c == 0) {
            return false;
        }
        if (c == escapeCharOpening || c == escapeCharClosing) {
            return true;
        }
        for (char wc : wildcardChars) {
            if (wc == c) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty when no ESCAPE clause is used. Otherwise returns ESCAPE '\', or ESCAPE '\\' when
     * backslashNeedsEscaping is set.
     */
    public String escapeClause() {
        if (!usesEscapeClause) {
            return "";
        }

        String escapeClause = "ESCAPE '";
        if (backslashNeedsEscaping) {
            escapeClause += "\\";
        }
        escapeClause += "\\'";
        return escapeClause;
    }
}
