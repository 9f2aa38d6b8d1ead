/*
 * Contract for cleaning a column value given its table and column names.
 */
package com.lordeTia.ws.impl.common;

public interface CharStrippingConverter {
    String convertValue(String tableName, String columnName, String value);
}
