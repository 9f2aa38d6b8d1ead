package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.SncDateHelper;

import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tracks the newest entry date (based on sys_updated_on or sys_created_on)
 * seen during replication and stores it in the activity log.
 */
@Component
public class NewestEntryDateReplicationCallback<RC extends ReplicationContext> extends NoopReplicationCallback<RC> {

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private TaskLogger taskLogger;

    /**
     * Only ever raises the stored newest date. A batch date equal to the current value does not
     * update it. Rows without a usable date are ignored, so an empty batch leaves the value
     * unchanged.
     */
    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad,
                                      RecordList records, RC ctx) {
        MirrorJobData jobData = ctx.getJobData();
        Date currentNewest = jobData.getActivityLog().getNewestEntryDate();

        // find the newest date in this batch
        Date newestInBatch = records.stream()
                .map(this::findDateInPriorityColumn)
                .filter(Objects::nonNull)
                .max(Date::compareTo)
                .orElse(null);

        // update if we found a newer date
        if (newestInBatch != null && (currentNewest == null || newestInBatch.after(currentNewest))) {
            taskLogger.log("Updating newest entry date from %s to %s", currentNewest, newestInBatch, getClass());
            jobData.getActivityLog().setNewestEntryDate(newestInBatch);
        }
    }

    /**
     * Returns the date of the first priority column holding a usable value.
     * Priority order: sys_updated_on > sys_created_on
     * Handles calendar values, epoch milliseconds and date strings.
     */
    private Date findDateInPriorityColumn(RecordRow r) {
        // sys_updated_on is checked first, and sys_created_on is used only when the row lacks
        // sys_updated_on or its value yields no date.
        for (String col : new String[]{"sys_updated_on", "sys_created_on"}) {

            if (r.containsColumn(col)) {
                Object rawValue = r.getValueOfColumnAsObject(col);

                if (rawValue instanceof GregorianCalendar gc) {
                    return gc.getTime();
                }
                // Handle epoch timestamp
                else if (rawValue instanceof Long epochMillis) {
                    return Date.from(Instant.ofEpochMilli(epochMillis));
                }

                // Handle date string
                String valueAsString = r.getValueOfColumn(col);

                if (valueAsString != null) {
                    try {
                        // A parse exception ends the search with null for the whole row, without
                        // trying sys_created_on. A null parse result instead falls through to the
                        // next column.
                        Date parsed = sncDateHelper.parseDate(valueAsString);

                        if (parsed != null) {
                            return parsed;
                        }
                    } catch (LordeTiaException e) {
                        // Invalid date string: no date for this record
                        return null;
                    }
                }
            }
        }
        // Neither column present or usable, so this row is skipped by the batch max.
        return null;
    }
}
