/*
 * Configuration-test step, skipped for full-load views, that determines which column replication
 * can use to detect changed records and stores the result in the context. It looks up
 * sys_updated_on, sys_created_on and an incremental column. That column is taken from the
 * context's sync, or, when there is no sync, from IncrementalColumnInitializer's preferred
 * default. The step then reports the best candidate it found.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.synchronization.IncrementalColumnInitializer;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.stereotype.Component;

@Component
public class StepReplicationColumns extends AbstractConfigurationTestStep {
    @Override
    protected String getStepName() {
        return "replicationColumns";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        return !info.isFullLoadView();
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        boolean hasUpdatedOn = sncService.findTable(info.getReplicationTableName()).containsColumn("sys_updated_on");
        boolean hasCreatedOn = sncService.findTable(info.getReplicationTableName()).containsColumn("sys_created_on");

        String customIncrementalColumn = context.getSync() != null ? context.getSync().getIncrementalColumn() :
                IncrementalColumnInitializer.getPreferredDefaultIncrementalColumn(info.getReplicationTableName());
        // A null or empty incremental column counts as undefined and is not looked up in the
        // table.
        boolean customIncrementalColumnDefined = customIncrementalColumn != null && !customIncrementalColumn.isEmpty();

        boolean customIncrementalColumnExists = false;
        if (customIncrementalColumnDefined) {
            customIncrementalColumnExists = sncService.findTable(info.getReplicationTableName()).containsColumn(customIncrementalColumn);
        }

        ConfigurationTestContext.ReplicationColumns replicationColumns = new ConfigurationTestContext.ReplicationColumns(hasUpdatedOn, hasCreatedOn, customIncrementalColumn, customIncrementalColumnExists);

        // Precedence is the custom column, then sys_updated_on, then sys_created_on. Only when
        // none applies is a warning added that lists all possible columns.
        if (replicationColumns.hasCustomReplicationColumn()) { // has custom incremental column
            addInfo(getMessageKey("customColumn"), info.getReplicationTableName(), customIncrementalColumn);
        } else if (hasUpdatedOn) { // has sys_updated_on
            addInfo(getMessageKey("hasUpdatedOn"), info.getReplicationTableName());
        } else if (hasCreatedOn) { // has sys_created_on
            addInfo(getMessageKey("hasCreatedOn"), info.getReplicationTableName());
        } else {
            addWarning(getMessageKey("noColumns"), info.getReplicationTableName(), StringUtilsExtension.join(replicationColumns.getAllPossibleColumns(), ", "));
        }

        // The columns are stored whichever branch ran, so later steps see the flags even after a
        // warning.
        context.setReplicationColumns(replicationColumns);
    }
}
