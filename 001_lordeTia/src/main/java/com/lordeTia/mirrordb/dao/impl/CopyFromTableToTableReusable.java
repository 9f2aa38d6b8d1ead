/*
 * Holds a prepared table-to-table copy: SQL rendered per batch from the number of rows already
 * copied, an optional batch size and the bound parameters.
 */
package com.lordeTia.mirrordb.dao.impl;

import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.SqlParameterValue;

public interface CopyFromTableToTableReusable {
    String getSql(Long copiedRecordCount);

    Optional<Integer> getBatchSize();

    Map<String, SqlParameterValue> getParams();

    void setParams(Map<String, SqlParameterValue> params);
}
