/*
 * Runs one query per index range of a sys_id list and collects all the mapped rows. Used as the
 * Callback of Batch.executeSelect, each call binds the slice of sysIds from from to to as one
 * named parameter, typed from the condition's column types, runs the query and appends the rows to
 * result. Rows therefore accumulate across calls in batch order.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

import com.google.common.collect.ImmutableList;
import com.lordeTia.mirrordb.dao.impl.ConditionParams;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class SelectBySysIdPagingBatchCallback<T> implements Batch.Callback {

    private final NamedParameterJdbcOperations namedParamJdbcTemplate;
    private final ImmutableList<String> sysIds;
    private final RowMapper<T> rowMapper;

    private final List<T> result;

    private final String sysIdColumnName;

    private final ConditionParams conditionParams;

    public SelectBySysIdPagingBatchCallback(NamedParameterJdbcOperations namedParameterJdbcTemplate,
                                            RowMapper<T> rowMapper, ImmutableList<String> sysIds, String sysIdColumnName,
                                            ConditionParams conditionParams) {
        this.namedParamJdbcTemplate = namedParameterJdbcTemplate;
        this.rowMapper = rowMapper;
        this.sysIds = sysIds;
        // Presized for one row per sys_id, which is only a capacity hint.
        this.result = new ArrayList<>(sysIds.size());
        this.sysIdColumnName = sysIdColumnName;
        this.conditionParams = conditionParams;
    }

    @Override
    public void execute(String sql, int batchNumber, int from, int to) {
        // The lambda supplies the sys_id slice under the column's name. NamedParameterJdbcTemplate
        // expands a collection value into a list of placeholders, so from 100 and to 200 bind 100
        // ids.
        var params = conditionParams.get((ColumnsAndJdbcTypes columnsAndJdbcTypes) -> {
            JDBCType jdbcType = columnsAndJdbcTypes.get(sysIdColumnName);
            return Map.of(sysIdColumnName, new SqlParameterValue(jdbcType.getVendorTypeNumber(),
                    this.sysIds.subList(from, to)));
        });
        result.addAll(namedParamJdbcTemplate.query(sql, params, rowMapper));
    }

    /**
     * Returns the accumulating list itself, not a copy.
     */
    public List<T> getResult() {
        return result;
    }
}
