/*
 * Configures a LIKE operator with the ANSI wildcards % and _, which escape then prefixes with the
 * escape character. The protected constructors let subclasses append extra dialect wildcards.
 */
package com.lordeTia.mirrordb.dialect.like;

import com.lordeTia.util.collections.ArrayUtils;

public class AnsiLikeOperator extends LikeOperator {

    private static final char[] ANSI_WILDCARD_CHARS = new char[]{'%', '_'};

    public AnsiLikeOperator(final boolean backslashNeedsEscaping){
        super(backslashNeedsEscaping, ANSI_WILDCARD_CHARS);
    }

    protected AnsiLikeOperator(final boolean backslashNeedsEscaping, final char... additionalWildcards){
        // With the default backslash escape, 50%_off escapes to 50\%\_off.
        super(backslashNeedsEscaping, ArrayUtils.merge(ANSI_WILDCARD_CHARS, additionalWildcards));
    }

    protected AnsiLikeOperator(final char escapeCharOpening, final char escapeCharClosing, final boolean usesEscapeClause, final boolean backslashNeedsEscaping, final char... additionalWildcards){
        super(escapeCharOpening, escapeCharClosing, usesEscapeClause, backslashNeedsEscaping, ArrayUtils.merge(ANSI_WILDCARD_CHARS, additionalWildcards));
    }
}
