/*
 * Adds backslash and [ as extra wildcards, so escape prefixes them too.
 */
package com.lordeTia.mirrordb.dialect.like;

public class SqlServerLikeOperator extends AnsiLikeOperator {
    public SqlServerLikeOperator() {
        super(false, '\\', '[');
    }
}
