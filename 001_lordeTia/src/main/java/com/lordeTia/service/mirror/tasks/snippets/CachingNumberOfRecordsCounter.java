/*
 * Counts rows in each existing mirror target table of a job once, and caches both the grand total
 * and a per source/target map so later calls reuse the first result. count walks the job's
 * source/target list and, when rotation goes to a single table, limits each count to the current
 * shard. It logs each count and adds it to a running total. countAsMap runs count and returns the
 * shared map. Nothing here clears the cache, so later calls return the first figures whatever job
 * data they pass.
 */
package com.lordeTia.service.mirror.tasks.snippets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.rotation.ShardTableName;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.util.lang.NumberUtils;

import java.util.HashMap;
import java.util.Map;

public class CachingNumberOfRecordsCounter {

    private final TaskLogger taskLogger;
    /**
     * Set only after the whole loop finishes, so a call that throws midway is counted again next
     * time; entries that call already put into mapOfCounts stay there and are overwritten by key.
     */
    private boolean counted = false;
    private Long totalCount;

    @JsonIgnore
    private final Map<SourceAndTarget, Long> mapOfCounts = new HashMap<>();

    public CachingNumberOfRecordsCounter(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    public Long count(final MirrorJobData jobData) {
        if (counted) return totalCount;
        // This local shadows the field, so the cached total stays null until every table has been
        // counted.
        Long totalCount = 0L;
        for (SourceAndTarget sourceAndTarget : jobData.getSourceAndTargetList()) {
            Migration migration = sourceAndTarget.getMigration();
            // Tables whose target does not exist get no map entry, so countAsMap has no key for
            // them.
            if (migration.targetExists()) {
                String logShardInfo = "";
                String shardColumnName = null;
                String currentShardName = null;
                if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE) {
                    // rotation to single table
                    shardColumnName = jobData.getOptions().getAuditColumnsConfig().getShardColumnName();
                    // The shard name is taken from the synchronization table's name; outside
                    // single-table rotation both shard arguments below are passed as null.
                    currentShardName = ShardTableName.getShardNumber(sourceAndTarget.getSynchronizationTable().getName());
                    logShardInfo = String.format(" for shard '%s'", currentShardName);
                }

                taskLogger.log("Getting total number of rows in '%s' mirror table%s.", migration.getTargetName(), logShardInfo, getClass());
                Long count = migration.getNumberOfRowsAndDoNotCheckIfExists(migration.getTargetName(), shardColumnName, currentShardName);
                taskLogger.log("Total number of rows in '%s'%s: %,d", migration.getTargetName(), logShardInfo, count, getClass());
                mapOfCounts.put(sourceAndTarget, count);
                totalCount = NumberUtils.nullSafeLongAdd(totalCount, count);
            }
        }
        // The overall total is logged only when the job has more than one migration.
        if (jobData.getMigrations().size() > 1) {
            taskLogger.log("Total number of rows: %,d", totalCount, getClass());
        }

        this.totalCount = totalCount;
        counted = true;
        return this.totalCount;
    }

    public Map<SourceAndTarget, Long> countAsMap(MirrorJobData jobData) {
        // The returned total is ignored; the call only makes sure mapOfCounts is filled, and the
        // live internal map is returned.
        count(jobData);
        return mapOfCounts;
    }
}
