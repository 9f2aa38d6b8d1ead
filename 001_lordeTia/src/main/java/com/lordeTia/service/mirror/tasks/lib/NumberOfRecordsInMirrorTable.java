/*
 * Counts rows in each existing mirror target table of a job and caches both the per-table counts
 * and their sum on the instance. count fills the cache on first use, and countPerTable and
 * getPrecomputedCount read it; countPerTable triggers a count if none was made. Once cached, the
 * job data passed to later calls is ignored, so an instance keeps reporting the job it first
 * counted.
 */
package com.lordeTia.service.mirror.tasks.lib;

import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.rotation.ShardTableName;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.util.lang.NumberUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class NumberOfRecordsInMirrorTable {

    private Map<SourceAndTarget, Long> countPerTable;
    private Long totalCount;

    private final TaskLogger taskLogger;

    public NumberOfRecordsInMirrorTable(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    public Long count(final MirrorJobData jobData) {

        // totalCount is what marks the cache as filled, and it stays null when no target table
        // exists. In that case every call rebuilds countPerTable and counts again, and isCounted
        // stays false.
        if(totalCount != null) {
            return totalCount;
        }

        countPerTable = new HashMap<>();

        for(SourceAndTarget sourceAndTarget : jobData.getSourceAndTargetList()) {

            final Migration migration = sourceAndTarget.getMigration();

            if(migration.targetExists()) {
                String logShardInfo = "";
                String shardColumnName = null;
                String currentShardName = null;

                // For rotation into a single table, the audit shard column and the shard number
                // taken from the synchronization table's name are passed to the row count. For any
                // other rotation both stay null.
                if(jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE) {
                    shardColumnName = jobData.getOptions().getAuditColumnsConfig().getShardColumnName();
                    currentShardName = ShardTableName.getShardNumber(sourceAndTarget.getSynchronizationTable().getName());
                    logShardInfo = String.format(" for shard '%s'", currentShardName);
                }

                taskLogger.log("Getting total number of rows in '%s' mirror table%s.", migration.getTargetName(), logShardInfo, getClass());
                Long count = migration.getNumberOfRowsAndDoNotCheckIfExists(migration.getTargetName(), shardColumnName, currentShardName);
                taskLogger.log("Total number of rows in '%s'%s: %,d", migration.getTargetName(), logShardInfo, count, getClass());

                countPerTable.put(sourceAndTarget, count);
                totalCount = NumberUtils.nullSafeLongAdd(totalCount, count);
            }
        }

        // The summed total is logged only when the job has more than one migration, because with a
        // single one the per-table line already shows it.
        if(jobData.getMigrations().size() > 1) {
            taskLogger.log("Total number of rows: %,d", totalCount, getClass());
        }

        return totalCount;
    }

    public boolean isCounted() {
        return totalCount != null;
    }

    public Map<SourceAndTarget, Long> countPerTable(final MirrorJobData jobData) {

        if(countPerTable != null) {
            return countPerTable;
        }

        count(jobData);

        return countPerTable;
    }

    public Optional<Long> getPrecomputedCount() {

        if(totalCount != null) {
            return Optional.of(totalCount);
        }

        return Optional.empty();
    }
}
