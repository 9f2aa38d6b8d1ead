/*
 * Wraps an underlying failure in an exception tagged with the PostgreSQL null-character error
 * code, keeping the affected column names both comma-joined in the message and as a list.
 */
package com.lordeTia.database.exception;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.List;

public class PostgresDoesNotSupportNullCharacter extends LordeTiaException {

    private static final String MESSAGE_TEMPLATE = "PostgreSQL does not support NULL columns. Affected columns: %s";

    private final List<String> columnNames;

    public PostgresDoesNotSupportNullCharacter(List<String> columnNames, Throwable e) {
        // An empty list gives an empty column part in the message, and a null list throws
        // NullPointerException from String.join before any field is set.
        super(
                ErrorCode.MIRROR_DB_POSTGRES_NULL_CHARACTER,
                MESSAGE_TEMPLATE.formatted(String.join(",", columnNames)),
                e
        );

        // The list is stored as passed, so later changes the caller makes to it show through
        // getColumnNames.
        this.columnNames = columnNames;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

}
