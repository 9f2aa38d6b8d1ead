/*
 * Runs guard checks on mirror columns and throws IllegalStateException in four cases: sys_id would
 * be dropped, sys_id is missing from the columns to write, sys_id is missing from the loaded
 * columns, or the loaded column count differs from the stored count. When the assertions property
 * is false, every check returns at once. Before each throw, the current job, if there is one, gets
 * the jobRetryEnabled setting as its retry flag.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class MirrorTableAssertions {

    /**
     * The only guarded column, held in lower case; the checks compare it ignoring case or against
     * its upper-case form.
     */
    private static final Set<String> GUARDED_COLUMNS = Set.of("sys_id");

    @Value("${lordeTia.assertions.enabled:true}")
    private boolean enabled;

    @Value("${lordeTia.assertions.jobRetryEnabled:false}")
    private boolean retryEnabled;

    @Autowired
    private MirrorJobDataHolder jobDataHolder;

    @Autowired
    private SynchronizationService syncService;


    public void verifyColumnsToDrop(MirrorColumns columns, Runnable beforeFailureCallback, SyncInfo syncInfo) {

        if (!enabled) {
            return;
        }

        GUARDED_COLUMNS.forEach(column -> {
            // The callback runs first, then the job is marked, then the exception is thrown. The
            // callback does not run when neither spelling is present.
            if (columns.containsByOriginalName(column) || columns.containsByOriginalName(column.toUpperCase())) {
                beforeFailureCallback.run();
                markAsRetryable();
                throw new IllegalStateException("The system detected that the 'sys_id' column should be dropped. " + syncInfo);
            }
        });
    }

    public void verifyColumnsToWrite(MirrorColumnsImmutable columns, ViewInfo viewInfo, SyncInfo syncInfo) {

        if (!enabled) {
            return;
        }

        // For views, the check passes if any lower-cased column name ends with _sys_id, for
        // example task_sys_id. A plain sys_id alone does not satisfy it.
        if (viewInfo.isView()) {
            boolean anySysIdWithPrefixColumn = StreamSupport.stream(columns.spliterator(), false)
                    .anyMatch(column -> column.getOriginalName().toLowerCase().endsWith("_sys_id"));

            if (!anySysIdWithPrefixColumn) {
                markAsRetryable();
                throw new IllegalStateException("The system detected that the none 'prefix_sys_id' column should not be written into the target table or file. " + syncInfo);
            }
        }
        else {
            // For non-view tables, every guarded column must be among the columns to write,
            // compared ignoring case.
            GUARDED_COLUMNS.forEach(column -> {
                if (!columns.containsByOriginalNameCaseIgnoring(column)) {
                    markAsRetryable();
                    throw new IllegalStateException("The system detected that the 'sys_id' column should not be written into the target table or file. " + syncInfo);
                }
            });
        }
    }

    public void verifyColumnsToSync(SynchronizationEntity sync) {

        if (!enabled || sync.isViewType() || sync.isAnyAttachmentType()) {
            return;
        }

        Long columnsToSyncCountFromDb = syncService.countColumnsToSync(sync.getEntityId());
        long columnsToSyncCountFromSync = sync.getSnowObject().getColumns().size();

        // Objects.equals compares the Long with a boxed long, so 12 from the database and 12
        // loaded pass, while a null database count always fails.
        if (!Objects.equals(columnsToSyncCountFromDb, columnsToSyncCountFromSync)) {
            markAsRetryable();
            throw new IllegalStateException("The system detected that it loaded a different number of columns than it was expected. Expected: " +
                    columnsToSyncCountFromDb + ", Actual: " + columnsToSyncCountFromSync + "("+String.join(", ", sync.getSnowObject().getColumns().getNames())+"). " + SyncInfo.from(sync));
        }

        Set<String> verifiedColumns = new HashSet<>(GUARDED_COLUMNS);

        Iterator<SnowColumnEntity> columnIterator = sync.getSnowObject().getColumns().iterator();
        // Starts with all guarded names and removes each one it finds. The loop stops once the set
        // is empty, so with only sys_id it ends at the first column named sys_id in any case. A
        // column without a name fails earlier through Assert.state.
        while (!verifiedColumns.isEmpty() && columnIterator.hasNext()) {
            SnowColumnEntity column = columnIterator.next();

            Assert.state(column.getName() != null, "Column does not have a name. " + SyncInfo.from(sync));

            if (GUARDED_COLUMNS.contains(column.getName().toLowerCase(Locale.ROOT))) {
                verifiedColumns.remove(column.getName().toLowerCase(Locale.ROOT));
            }
        }

        if (!verifiedColumns.isEmpty()) {
            markAsRetryable();
            throw new IllegalStateException("The system detected that expected columns are not present: " + String.join(", ", verifiedColumns) + ". " + SyncInfo.from(sync));
        }
    }

    private void markAsRetryable() {
        // With no current job data nothing is marked. Otherwise shouldRetry is set to the property
        // value, so with the default of false the job is marked not to retry.
        jobDataHolder.getOptional().ifPresent(jobData -> jobData.setShouldRetry(retryEnabled));
    }

    public record SyncInfo(Long id, String name) {

        public static SyncInfo from(SynchronizationEntity sync) {
            return new SyncInfo(sync.getEntityId(), sync.getName());
        }

        @Override
        public @NonNull String toString() {
            return "SyncId=" + id + ", SyncName=" + name;
        }
    }

}
