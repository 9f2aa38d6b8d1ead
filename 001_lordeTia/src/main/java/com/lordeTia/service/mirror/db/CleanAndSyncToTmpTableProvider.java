package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Service;

/**
 * Chooses the temp-table option by precedence: backup or attachment type forces NO, then a
 * non-SYSTEM override, then the synchronization's own option, then the system property.
 */
@Service
public class CleanAndSyncToTmpTableProvider {

    private final PropertiesAccessor propertiesAccessor;

    public CleanAndSyncToTmpTableProvider(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * Use the method to get instances of @see CleanAndSyncToTmpTable in any cleaning and synchronisation scenario.
     *
     * @param sync                             synchronisation.
     * @param useTmpTablesOptionOverride       overrides, applied after the backup and attachment check.
     * @return instance of CleanAndSyncToTmpTable with the best setting.
     */
    public CleanAndSyncToTmpTable get(SynchronizationEntity sync, UseTmpTablesOption useTmpTablesOptionOverride) {
        return createInternal(sync, useTmpTablesOptionOverride);
    }

    /**
     * Same as the two-argument form with no override, so the synchronization option or system
     * property decides.
     */
    public CleanAndSyncToTmpTable get(SynchronizationEntity sync) {
        return createInternal(sync, null);
    }

    private CleanAndSyncToTmpTable createInternal(SynchronizationEntity sync, UseTmpTablesOption useTmpTablesOptionOverride) {
        CleanAndSyncToTmpTable cleanAndSyncToTmpTable;

        // Backup and attachment synchronizations load directly into the main table.
        if (SnowEntityDefinitionType.BACKUP_AND_ANY_ATTACHMENT.contains(sync.getSnowObject().getType())) {

            // Forced NO, so the override and every other setting are ignored for these types.
            cleanAndSyncToTmpTable = new CleanAndSyncToTmpTableImpl(UseTmpTablesOption.NO, sync);
        }
        // An explicit override other than SYSTEM wins.
        else if (useTmpTablesOptionOverride != null && useTmpTablesOptionOverride != UseTmpTablesOption.SYSTEM) {
            // A SYSTEM override is treated like no override and falls through to the
            // synchronization option.
            cleanAndSyncToTmpTable = new CleanAndSyncToTmpTableImpl(useTmpTablesOptionOverride, sync);
        }
        else {
            // The option set on the synchronization, unless it is SYSTEM or not set.
            UseTmpTablesOption option = sync.getCleanAndSyncToTmpTable();
            if (option != UseTmpTablesOption.SYSTEM && option != null) {
                cleanAndSyncToTmpTable = new CleanAndSyncToTmpTableImpl(option, sync);
            }
            else {
                // Otherwise the system property decides.
                UseTmpTablesOption useTmpTablesOptionSystem = UseTmpTablesOptions.INSTANCE.deserialize(
                        propertiesAccessor.getProperty("lordeTia.replication.cleanAndSyncToTmpTable", String.class));
                // The property is read on every call, so a changed setting takes effect for the
                // next instance created.
                cleanAndSyncToTmpTable = new CleanAndSyncToTmpTableImpl(useTmpTablesOptionSystem, sync);
            }
        }

        return cleanAndSyncToTmpTable;
    }

}
