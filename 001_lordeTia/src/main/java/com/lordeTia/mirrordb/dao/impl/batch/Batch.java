/*
 * Declares the contract for running SQL against the mirror database in chunks of records,
 * returning affected or counted row totals. Record-based methods slice a RecordList and ask a
 * BatchParamsCreator for each chunk's parameters, while executeSelect only hands index ranges to a
 * Callback that runs the query itself.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public interface Batch {

    long insert(String sql, RecordList records);

    long update(String sql, RecordList records, BatchParamsCreator batchParamsCreator);

    int bulkUpdate(String sql, Map<String, SqlParameterValue> conditionParams, RecordRow toSet,
                   MirrorColumns allColumns, boolean useBatching);

    long delete(String sql, RecordList records);

    int delete(String sql, Map<String, SqlParameterValue> conditionParams, boolean useBatching);

    long selectCount(String sql, RecordList records, BatchParamsCreator batchParamsCreator);

    void executeSelect(String sql, int totalCount, Callback callback);

    /**
     * Both methods return no parameters here, so a subclass overrides the one its operation uses:
     * create for a single counting query, createBatch for batch updates.
     */
    class BatchParamsCreator {

        public Map<String, SqlParameterValue> create(List<RecordRow> batchRecords) {
            return Map.of();
        }

        public SqlParameterSource[] createBatch(List<RecordRow> batchRecords) {
            return new SqlParameterSource[0];
        }
    }

    @FunctionalInterface
    interface Callback {

        /**
         * Receives a 1-based batch number and the half-open index range from, to of the current
         * chunk.
         */
        void execute(String sql, int batchNumber, int from, int to);
    }

}
