/*
 * Truncates a column name to the dialect's maximum identifier length, then, when reserved-word
 * handling is enabled and the truncated name matches a reserved word case-insensitively, appends
 * an underscore. Example: with a limit of 5, orders becomes order, which becomes order_ if the
 * dialect lists ORDER as reserved.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.mirrordb.dialect.Dialect;

public class MirrorColumnNameSanitizerImpl implements MirrorColumnNameSanitizer {

    private static final String SANITIZED_COLUMN_NAME_PATTERN = "%s_";

    private final Dialect dialect;
    private final boolean sanitizeReservedWords;

    public MirrorColumnNameSanitizerImpl(Dialect dialect, boolean sanitizeReservedWords) {
        this.dialect = dialect;
        this.sanitizeReservedWords = sanitizeReservedWords;
    }

    @Override
    public String sanitize(String columnName) {
        String sanitizedName = sanitizeMaxLength(columnName, dialect.getMaxIdentifierNameLengthInCharacters());

        if (sanitizationRequired(sanitizedName)) {
            sanitizedName = SANITIZED_COLUMN_NAME_PATTERN.formatted(sanitizedName);
        }

        return sanitizedName;
    }

    @Override
    public boolean sanitizationRequired(String sanitizedName) {
        return sanitizeReservedWords && dialect.getUpperCaseReservedWords().contains(sanitizedName.toUpperCase());
    }

    /**
     * A null limit leaves the name unchanged; names no longer than the limit also pass through
     * whole.
     */
    private String sanitizeMaxLength(String columnName, Integer maxIdentifierNameLengthInCharacters) {
        if (maxIdentifierNameLengthInCharacters == null) {
            return columnName;
        }

        return columnName.substring(0, Math.min(columnName.length(), maxIdentifierNameLengthInCharacters));
    }


}
