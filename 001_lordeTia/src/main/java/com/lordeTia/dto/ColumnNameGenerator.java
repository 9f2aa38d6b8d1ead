/*
 * Contract for picking a column name not already among the given columns.
 */
package com.lordeTia.dto;

import com.lordeTia.mirrordb.dto.ColumnsFromDb;

public interface ColumnNameGenerator {
    String generateUniqueName(ColumnsFromDb columnsFromDb);
}
