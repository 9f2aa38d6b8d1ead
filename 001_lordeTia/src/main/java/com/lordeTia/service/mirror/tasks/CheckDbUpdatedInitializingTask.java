/*
 * Decides whether the "check updated" option stays on for this run and changes data.getOptions()
 * as it goes. The checks run in a fixed order. It returns early when the option is already off or
 * the sync is an attachment type. It switches the option off for Full Load views and for clean
 * runs. Otherwise it checks every replication date column of the main table: the option is
 * switched off if a column is absent from the ServiceNow column list, and the run fails if a
 * column exists there but is excluded from syncing.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.util.StringUtilsExtension;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class CheckDbUpdatedInitializingTask extends RootBaseMirrorTask {

    @Override
    public void execute(MirrorJobData data) {

        // Used only as a label in log and error messages, chosen by whether this is a difference
        // sync.
        final String feature = data.isDifferenceSync() ? "Diff Check Updates" : "Database Check Updates";

        if (!data.getOptions().isCheckUpdated()) {
            taskLogger.log("Not using '%s' option because it is disabled.", feature, getClass());
            return;
        }

        // Returns without logging and leaves the option unchanged, unlike the Full Load and
        // clean-run branches below.
        if (data.getSync().isAttachmentOrArchiveAttachmentType()) {
            return;
        }

        if (data.getSync().isFullLoadView()) {
            taskLogger.log("Not using '%s' option because it is not supported on Full Load view synchronizations.", feature, getClass());
            data.getOptions().setCheckUpdated(false);
            return;
        }

        // A run is treated as clean only when it is neither a difference nor a display-value sync
        // and has no since date. For example, a normal run with getSinceDate() == null disables
        // the option here.
        if (!data.isDifferenceSync() && !data.isDisplayValueSync() && data.getSinceDate() == null) {
            taskLogger.log("Not using '%s' option because this is a clean synchronization.", feature, getClass());
            data.getOptions().setCheckUpdated(false);
            return;
        }

        // LinkedHashSet keeps the replication columns in their configured order and drops
        // duplicates, so the joined message lists each column once.
        Set<String> missingColumnsSN = new LinkedHashSet<>();
        Set<String> missingColumnsSM = new LinkedHashSet<>();
        SynchronizationTable mainTable = data.getSncTable().getMainTable();
        // CollectionUtils.subtract removes the excluded columns. For example, columns [a, b, c]
        // with excluded [c] gives {a, b}.
        Set<String> columnNamesToSync = new HashSet<>(CollectionUtils.subtract(mainTable.getColumns(), mainTable.getExcludedColumns()));
        Set<String> allColumnInSn = new HashSet<>(mainTable.getColumns());
        SysColumns sysColumns = mainTable.getSysColumns();
        ImmutableList<String> replicationDateColumns = sysColumns.getReplicationDateColumns();

        // With no replication date columns, both missing sets stay empty and the final branch
        // reports the option as enabled.
        if (replicationDateColumns != null) {
            for (String replicationDateColumn : replicationDateColumns) {
                if (!allColumnInSn.contains(replicationDateColumn)) {
                    missingColumnsSN.add(replicationDateColumn);
                }
                if (!columnNamesToSync.contains(replicationDateColumn)) {
                    missingColumnsSM.add(replicationDateColumn);
                }
            }
        }

        // This branch is checked first. A column absent from ServiceNow is also absent from the
        // synchronized set, so without this order it would hit the exception branch instead of
        // just disabling the option.
        if (!missingColumnsSN.isEmpty()) {
            taskLogger.log("Cannot use '%s' option because some columns don't exist in ServiceNow: %s", feature, StringUtilsExtension.join(missingColumnsSN, ", "), getClass());
            data.getOptions().setCheckUpdated(false);

        } else if (!missingColumnsSM.isEmpty()) {
            final String message = String.format("Cannot use '%s' option because some columns are not synchronized: %s. To solve this issue you can either disable '%s' or synchronize the columns.",
                    feature,
                    StringUtilsExtension.join(missingColumnsSM, ", "),
                    feature);
            taskLogger.log(message, getClass());

            // Fails the task instead of disabling the option. The option is left on, and the
            // message tells the user to either disable it or synchronize the columns.
            throw new LordeTiaException(message);

        } else {
            taskLogger.log("'%s' option is enabled.", feature, getClass());
        }
    }

    @Override
    public String getName() {
        return "Check DB Updated Init";
    }
}
