/*
 * Decides how the data archiving plugin applies to a synchronization and logs each step of that
 * decision. The entity overload unpacks the sync and calls the detailed overload. That overload
 * first asks the plugin whether it is enabled for this sync type and option. Only if it is does it
 * check, through SncService, whether the table or its children are archived. The result is one of
 * three ArchiveSettings: turned off, enabled but the table is not archived, or enabled.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;
import com.lordeTia.ws.SncService;

import org.springframework.stereotype.Component;

@Component
public class DataArchivingSupportInitializerImpl implements DataArchivingSupportInitializer {

    private final DataArchivingPlugin dataArchivingPlugin;
    private final TaskLogger taskLogger;
    private final SncService sncService;

    public DataArchivingSupportInitializerImpl(final DataArchivingPlugin dataArchivingPlugin, final TaskLogger taskLogger, final SncService sncService) {
        this.dataArchivingPlugin = dataArchivingPlugin;
        this.taskLogger = taskLogger;
        this.sncService = sncService;
    }

    @Override
    public DataArchivingSupport init(final SynchronizationEntity sync) {
        return init(sync.getMirrorDbPriorityId(), sync.getSnowObject().getName(), sync.getSnowObject().getType(), sync.getOptions().getArchivePlugin());
    }

    @Override
    public DataArchivingSupport init(final Long mirrorDbId, final String objectName, final SnowEntityDefinitionType syncType, final Option archivePluginSyncOption) {
        final boolean enabledOnSync = dataArchivingPlugin.isEnabled(syncType, archivePluginSyncOption);

        // When the plugin is off for this sync, the method returns before the archive lookup, so
        // SncService is not used at all.
        if (!enabledOnSync) {
            // The global setting is read only for the log message, because isEnabled has already
            // made the decision.
            final boolean globalOption = dataArchivingPlugin.isEnabledInLordeTia();
            // A null sync option is logged as "system", and any other option is logged by its
            // lowercased name.
            taskLogger.log("Data Archiving plugin support is disabled (Sync: %s, Global: %s).",
                    (archivePluginSyncOption != null) ? archivePluginSyncOption.getName().toLowerCase() : "system",
                    (globalOption) ? "enabled" : "disabled", getClass());
            taskLogger.log("Not running archive check because it is disabled on this synchronization.", getClass());
            return new DataArchivingSupport(DataArchivingSupport.ArchiveSettings.DISABLED_TURNED_OFF);
        }

        taskLogger.log("Checking whether the table (or its children) is archived or not.", getClass());
        final boolean archived = dataArchivingPlugin.isTableOrItsChildrenArchived(objectName, sncService);

        // The plugin is on, but nothing about this table is archived, so archiving support stays
        // disabled for a different reason than being turned off.
        if (!archived) {
            taskLogger.log("Data Archiving plugin support is enabled but this table is not archived.", getClass());
            return new DataArchivingSupport(DataArchivingSupport.ArchiveSettings.DISABLED_TABLE_NOT_ARCHIVED);
        }

        taskLogger.log("Data Archiving plugin support is enabled and this table is archived.", getClass());
        return new DataArchivingSupport(DataArchivingSupport.ArchiveSettings.ENABLED);
    }
}
