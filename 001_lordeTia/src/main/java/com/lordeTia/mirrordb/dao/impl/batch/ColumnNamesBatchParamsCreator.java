/*
 * Builds parameter sources for batchUpdate from a fixed column set by delegating to
 * RecordListSqlParameterSources, together with the LOB-handling flag and any extra parameters.
 * Only createBatch is overridden, so create still yields the base class's empty map, and this
 * creator therefore suits insert and delete batches rather than counting queries.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.dao.impl.RecordListSqlParameterSources;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class ColumnNamesBatchParamsCreator extends Batch.BatchParamsCreator {

    private final RecordListSqlParameterSources recordListSqlParameterSources;

    private final Collection<SqlParameterValue> params;

    private final MirrorColumns mirrorColumns;

    /**
     * The flag defaults to false when the property is absent; params are included in every batch,
     * and NamedJdbcTemplateBatch passes an empty list.
     */
    public ColumnNamesBatchParamsCreator(@Value("${mirror.oracle.jdbc.useSqlLobValueObject:false}") Boolean useSqlLobValueObject,
                                         Collection<SqlParameterValue> params,
                                         MirrorColumns mirrorColumns) {
        this.recordListSqlParameterSources = new RecordListSqlParameterSources(useSqlLobValueObject);
        this.params = params;
        this.mirrorColumns = mirrorColumns;
    }

    @Override
    public SqlParameterSource[] createBatch(List<RecordRow> batchRecords) {
        return recordListSqlParameterSources.build(mirrorColumns, batchRecords, params);
    }
}
