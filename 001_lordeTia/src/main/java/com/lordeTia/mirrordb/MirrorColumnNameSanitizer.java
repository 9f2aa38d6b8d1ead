package com.lordeTia.mirrordb;

public interface MirrorColumnNameSanitizer {
    /**
     * Sanitizes the column name to fit within the max length supported by the database dialect.
     * If the sanitized column name still matches a reserved word, it will append "_" to the end of it.
     *
     * @param columnName The column name to sanitize.
     * @return The sanitized column name.
     */
    String sanitize(String columnName);

    /**
     * Applied to the name after length cutting, as sanitize does. A true result means sanitize
     * appends "_".
     */
    boolean sanitizationRequired(String sanitizedName);
}
