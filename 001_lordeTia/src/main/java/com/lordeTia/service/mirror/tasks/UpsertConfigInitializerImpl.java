/*
 * Builds the UpsertConfig from per-database-type properties and the replication config of the
 * sync's priority mirror database. It picks one of three truncation states: enabled, enabled only
 * for hard-limited columns, or disabled. It returns either a config with truncation disabled or a
 * full UpsertConfig that includes a string-field truncation initializer and the names of columns
 * not to update.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.TruncationStatus;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.impl.StringFieldsTruncationInitializer;
import com.lordeTia.mirrordb.truncation.TruncationColumnNames;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for configuration of connector truncation and update-values behaviour.
 */
@Component
public class UpsertConfigInitializerImpl implements UpsertConfigInitializer {

    private final TaskLogger taskLogger;
    private final PropertiesAccessor propertiesAccessor;
    private final MirrorDatabases mirrorDatabases;
    /**
     * One helper per component instance, shared by all calls to init.
     */
    private final ColumnsNotToUpdate columnsNotToUpdate = new ColumnsNotToUpdate();

    @Autowired
    public UpsertConfigInitializerImpl(TaskLogger taskLogger, PropertiesAccessor propertiesAccessor, MirrorDatabases mirrorDatabases) {
        this.taskLogger = taskLogger;
        this.propertiesAccessor = propertiesAccessor;
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public UpsertConfig init(Boolean truncationAllowedOnSync, boolean isBackupSync, boolean isAttachmentSync, ColumnsFromDb columnFromDbs, MirrorColumns mirrorColumns,
                             boolean checkUpdates, boolean allowInserts, boolean checkUpdateValues, AbstractSncObject sncObject, SynchronizationEntity sync) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
        final String mirrorDbType = mirrorDatabaseWrapper.getMirrorDbConfiguration().getMirrorDbType().getCode();
        // The key is built from the database type code, "mirror.<code>.indexType"; a value that is
        // not a SynapseIndexType constant name makes valueOf throw IllegalArgumentException.
        String synapseIndexTypeStr = propertiesAccessor.getProperty("mirror." + mirrorDbType + ".indexType");
        SynapseIndexType synapseIndexType = synapseIndexTypeStr != null ? SynapseIndexType.valueOf(synapseIndexTypeStr) : null;
        // Defaults to false when the property is absent.
        final boolean truncationOfHardLimitedColumns = propertiesAccessor.getBooleanProperty("mirror." + mirrorDbType + ".truncationOfHardLimitedColumns", false);

        // Computed before the branch, even on paths that do not use it.
        ImmutableList<String> namesOfColumnsNotToUpdate = columnsNotToUpdate.prepareColumnsNotToUpdate(sncObject, sync);

        boolean isTruncationOfHardLimitedColumnsEnabled = isTruncationOfHardLimitedColumnsEnabled(synapseIndexType, truncationOfHardLimitedColumns);
        // Backup or attachment syncs, or non-database replication, get truncation disabled and no
        // list of columns not to update.
        if (isBackupSync || isAttachmentSync || !mirrorDatabaseWrapper.getReplicationConfig().usesDatabase()) {
            taskLogger.log("Data truncation is disabled.", getClass());
            return UpsertConfig.withTruncationDisabledAndCheckUpdates(checkUpdates, allowInserts, checkUpdateValues);
        } else {
            final TruncationStatus truncationStatus;
            // A null permission counts as not allowed.
            if (truncationAllowedOnSync != null && truncationAllowedOnSync) {
                truncationStatus = TruncationStatus.ENABLED;
                taskLogger.log("Data truncation is enabled.", getClass());
            } else if (isTruncationOfHardLimitedColumnsEnabled) {
                truncationStatus = TruncationStatus.ENABLED_ONLY_FOR_HARD_LIMITED_COLUMNS;
                taskLogger.log("Data truncation is enabled for columns where there is no bigger data-type available.", getClass());
            } else {
                truncationStatus = TruncationStatus.DISABLED;
                taskLogger.log("Data truncation is disabled.", getClass());
                taskLogger.log("indexType={}, truncationOfHardLimitedColumns={}",
                        StringUtilsExtension.getNonNullString(synapseIndexType).toLowerCase(),
                        truncationOfHardLimitedColumns, getClass());
                // When truncation is disabled and there are no columns to skip, the simple factory
                // is used; otherwise execution falls through so the column list is kept with a
                // DISABLED initializer.
                if (namesOfColumnsNotToUpdate.isEmpty()) {
                    return UpsertConfig.withTruncationDisabledAndCheckUpdates(checkUpdates, allowInserts, checkUpdateValues);
                }
            }
            StringFieldsTruncationInitializer stringFieldsTruncationInitializer = mirrorDatabaseWrapper.getStringFieldsTruncationInitializer();
            return new UpsertConfig(
                    truncationStatus == TruncationStatus.DISABLED ? StringFieldsTruncationInitializer.DISABLED
                            : stringFieldsTruncationInitializer.enabled(columnFromDbs, new TruncationColumnNames(mirrorColumns),
                            truncationStatus == TruncationStatus.ENABLED_ONLY_FOR_HARD_LIMITED_COLUMNS),
                    checkUpdates,
                    allowInserts,
                    checkUpdateValues,
                    namesOfColumnsNotToUpdate
            );
        }
    }

    /**
     * For example, property true with an index type that does not support varchar max gives true,
     * the same with one that does gives false, and a null index type returns the property as it
     * is.
     */
    private boolean isTruncationOfHardLimitedColumnsEnabled(SynapseIndexType synapseIndexType, boolean truncationOfHardLimitedColumns) {
        boolean isTruncationOfHardLimitedColumnsEnabled;
        if (synapseIndexType != null) {
            isTruncationOfHardLimitedColumnsEnabled = truncationOfHardLimitedColumns && !SynapseIndexType.supportsVarcharMax(synapseIndexType);
        } else {
            isTruncationOfHardLimitedColumnsEnabled = truncationOfHardLimitedColumns;
        }
        return isTruncationOfHardLimitedColumnsEnabled;
    }
}
