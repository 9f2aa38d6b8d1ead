/*
 * Runs mirror-database writes and counts through NamedParameterJdbcTemplate in fixed-size chunks,
 * each inside a TransactionalRunner transaction. Record-based operations go through execute, which
 * slices the RecordList, takes parameters from a BatchParamsCreator and sums the per-chunk counts.
 * bulkExecute instead repeats one parameterised statement, and executeSelect only computes ranges
 * for a caller's Callback. Batch sizes are read from BatchSizes on every call, and results are
 * reported to TaskLogger using the message patterns of a NamedJdbcTemplateBatchType.
 */
package com.lordeTia.mirrordb.dao.impl.batch;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.lang.NumberUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class NamedJdbcTemplateBatch implements Batch {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BatchSizes batchSizes;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private NamedParameterJdbcTemplate namedParamJdbcTemplate;
    @Autowired
    @Qualifier("embeddedMirrorDbTransactionalRunner")
    private TransactionalRunner transactionalRunner;

    /**
     * Defaults to false and is forwarded to the ColumnNamesBatchParamsCreator built for insert and
     * delete.
     */
    @Value("${mirror.oracle.jdbc.useSqlLobValueObject:false}")
    private Boolean useSqlLobValueObject;

    public static NamedJdbcTemplateBatch from(Boolean useSqlLobValueObject,
                                              BatchSizes batchSizes,
                                              TaskLogger taskLogger,
                                              NamedParameterJdbcTemplate namedParamJdbcTemplate,
                                              TransactionalRunner transactionalRunner) {
        NamedJdbcTemplateBatch inst = new NamedJdbcTemplateBatch();
        inst.batchSizes = batchSizes;
        inst.taskLogger = taskLogger;
        inst.namedParamJdbcTemplate = namedParamJdbcTemplate;
        inst.transactionalRunner = transactionalRunner;
        inst.useSqlLobValueObject = useSqlLobValueObject;

        return inst;
    }

    @Override
    public long insert(String sql, RecordList records) {
        return execute(sql, records, NamedJdbcTemplateBatchType.INSERT, new ColumnNamesBatchParamsCreator(useSqlLobValueObject, List.of(), records.getColumns()));
    }

    @Override
    public long update(String sql, RecordList records, BatchParamsCreator batchParamsCreator) {
        return execute(sql, records, NamedJdbcTemplateBatchType.UPDATE, batchParamsCreator);
    }

    @Override
    public int bulkUpdate(String sql, Map<String, SqlParameterValue> params, RecordRow toSet,
                          MirrorColumns columns, boolean useBatching) {
        return bulkExecute(sql, params, toSet, columns, useBatching);
    }

    @Override
    public long delete(String sql, RecordList records) {
        return execute(sql, records, NamedJdbcTemplateBatchType.DELETE, new ColumnNamesBatchParamsCreator(useSqlLobValueObject, List.of(), records.getColumns()));
    }

    /**
     * Passing a null row makes bulkExecute treat the statement as a DELETE.
     */
    @Override
    public int delete(String sql, Map<String, SqlParameterValue> params, boolean useBatching) {
        return bulkExecute(sql, params, null, null, useBatching);
    }

    /**
     * Runs the same statement with the same parameters once, or, with useBatching, repeatedly
     * until a run affects no rows. The values from and to are only logged, so any per-run limit
     * has to be written into the SQL itself. For example, runs returning 1000, 1000, 500 and 0
     * stop after the fourth and total 2500; a negative count also ends the loop.
     */
    private int bulkExecute(String sql, Map<String, SqlParameterValue> params, RecordRow row,
                            MirrorColumns columns, boolean useBatching) {
        // A non-null row means its column values are bound as the values to set, so the type is
        // UPDATE; otherwise it is DELETE.
        var type = (row != null) ? NamedJdbcTemplateBatchType.UPDATE : NamedJdbcTemplateBatchType.DELETE;
        int batchSize = batchSizes.getBatchSize();
        logger.debug("Executing {} batch. Batch size: {}", type, (useBatching ? batchSize : "unlimited"));

        int idx = 0;
        int totalCount = 0;
        int count;
        do {
            int from = idx;
            int to = idx + batchSize;
            logger.debug("Current batch: from={}, to={}", from, to);

            Map<String, Object> paramMap = new HashMap<>();
            if (row != null) {
                columns.stream()
                        .forEach(it -> paramMap.put(it.getName() , row.getRawValue(it.getName())));
            }
            // Added after the row values so that a condition parameter with the same name as a
            // column overrides it.
            paramMap.putAll(params);

            var parameterSource = (!paramMap.isEmpty()) ? new MapSqlParameterSource(paramMap) : new EmptySqlParameterSource();

            count = transactionalRunner.queryInTransaction(() -> namedParamJdbcTemplate.update(sql, parameterSource));

            logAfterBatchUpdateMessage(type, count);
            totalCount += count;
            idx += batchSize;
        } while (useBatching && (count > 0));

        // JDBC reports -2 (Statement.SUCCESS_NO_INFO) when a count is unknown; a negative even
        // total such as -2 + -2 + -2 = -6 is reduced back to -2 so callers still see that marker.
        if (totalCount < 0 && totalCount % -2 == 0) {
            return -2;
        }

        return totalCount;
    }

    @Override
    public long selectCount(String sql, RecordList records, BatchParamsCreator batchParamsCreator) {
        return execute(sql, records, NamedJdbcTemplateBatchType.SELECT_COUNT, batchParamsCreator);
    }

    /**
     * Slices the records into windows of the current batch size; for example, 2500 records with
     * size 1000 give batches 1 to 3 over 0-1000, 1000-2000 and 2000-2500. The do-while always runs
     * at least once, so an empty list still executes one batch with the empty sublist 0-0.
     */
    private long execute(String sql, RecordList records, NamedJdbcTemplateBatchType type, BatchParamsCreator batchParamsCreator) {
        int batchSize = batchSizes.getBatchSize();
        logger.debug("Executing {} batch. Number of records: {}, batch size: {}", type, records.size(), batchSize);

        int batchNumber = 0;
        int idx = 0;
        long totalCount = 0;

        do {
            batchNumber++;
            int from = idx;
            int to = Math.min(idx + batchSize, records.size());
            logger.debug("Current batch: from={}, to={}", from, to);

            List<RecordRow> recordsBatch = records.subList(from, to);

            logBeforeBatchUpdateMessage(type, batchNumber, from, to, records.size());

            int[] counts;
            // Counting runs one queryForObject per chunk in a read-only transaction, using the map
            // from create. The result is wrapped as a one-element array so it sums the same way as
            // batchUpdate results.
            if (type != null && type.getOperation() == NamedJdbcTemplateBatchType.Operation.SELECT_COUNT) {
                counts = transactionalRunner.queryInReadOnlyTransaction(() -> new int[] {(Integer) namedParamJdbcTemplate.queryForObject(
                        sql, batchParamsCreator.create(recordsBatch), Integer.class)
                });
            } else {
                // Every other type uses createBatch and batchUpdate, which returns one count per
                // parameter source.
                SqlParameterSource[] params = batchParamsCreator.createBatch(recordsBatch);
                counts = transactionalRunner.queryInTransaction(() -> namedParamJdbcTemplate.batchUpdate(sql, params));
            }

            logAfterBatchUpdateMessage(type, counts);
            totalCount += NumberUtils.sumInts(counts);

            idx += batchSize;
        } while (idx < records.size());

        // Same collapse of an all-unknown total to -2 as in bulkExecute.
        if (totalCount < 0 && totalCount % -2 == 0) {
            return -2;
        }

        return totalCount;
    }

    /**
     * Uses the read batch size and only computes ranges, leaving the querying to the callback. For
     * example, totalCount 250 with size 100 calls back with (1, 0, 100), (2, 100, 200) and (3,
     * 200, 250); a totalCount of 0 still calls once with (1, 0, 0).
     */
    @Override
    public void executeSelect(String sql, int totalCount, Callback callback) {
        int batchSize = batchSizes.getDbReadBatchSize();
        logger.debug("Executing batch. Number of records: {}, batch size: {}", totalCount, batchSize);

        int batchNumber = 1;
        int idx = 0;

        do {
            int from = idx;
            int to = Math.min(idx + batchSize, totalCount);
            logger.debug("Current batch: from={}, to={}", from, to);

            callback.execute(sql, batchNumber, from, to);

            idx += batchSize;
            batchNumber++;
        } while (idx < totalCount);
    }

    /**
     * When the records exceed one batch, the batch-number suffix is appended and the total is
     * ceil(records / size), so 2500 / 1000 gives 3; otherwise only the record count is logged.
     */
    private void logBeforeBatchUpdateMessage(NamedJdbcTemplateBatchType type, int batchNumber, int from, int to, int recordsCount) {
        // Clamped at zero so a window with to below from never reports a negative size.
        int recordsInBatch = Math.max(to - from, 0);
        if (batchSizes.getBatchSize() < recordsCount) {
            int totalBatchCount = (int) Math.ceil((double)recordsCount / (double)batchSizes.getBatchSize());
            taskLogger.log(type.getBeforeLog() + type.getBatchNumber(), recordsInBatch, batchNumber, totalBatchCount, getClass());
        } else {
            taskLogger.log(type.getBeforeLog(), recordsInBatch, getClass());
        }
    }

    private void logAfterBatchUpdateMessage(NamedJdbcTemplateBatchType type, int[] counts) {
        int count;

        if (type.getOperation() == NamedJdbcTemplateBatchType.Operation.INSERT) {
            // counts is an array of 1-s and -2-s. It cannot be summed
            count = counts.length;
        } else {
            count = NumberUtils.sumInts(counts);
        }

        logAfterBatchUpdateMessage(type, count);
    }

    /**
     * A negative count, such as the -2 unknown marker, logs the message that carries no number.
     */
    private void logAfterBatchUpdateMessage(NamedJdbcTemplateBatchType type, int count) {
        if (count < 0) {
            taskLogger.log(type.getAfterLogUnknownCount(), getClass());
        } else {
            taskLogger.log(type.getAfterLog(), count, getClass());
        }
    }

}
