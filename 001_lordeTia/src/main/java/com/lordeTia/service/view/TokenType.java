package com.lordeTia.service.view;

/**
 * Types of tokens produced by {@link WhereClauseLexer}.
 */
public enum TokenType
{
    /**
     * COLUMN is a bare word, STRING is quoted text, RELOP is a comparison, LOGOP is && or ||, EXPR
     * is a parenthesis.
     */
    COLUMN,
    STRING,
    RELOP,
    LOGOP,
    EXPR
}
