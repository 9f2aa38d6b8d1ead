/*
 * Builds the DeleteConfig that decides how records removed at the source are handled in the
 * mirror. Archive workflows and display value runs never delete, and any attachment type always
 * hard deletes. In every other case the delete type comes from the system property when the
 * synchronization uses SYSTEM, or from its own option otherwise. A flag column is enabled only for
 * a delete type other than HARD and only when its property is true.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordsDeleteInitializer {

    private final PropertiesAccessor propertiesAccessor;

    @Autowired
    public RecordsDeleteInitializer(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    public DeleteConfig init(SynchronizationEntity sync, Boolean displayValueSync) {
        DeleteConfig deleteConfig;

        // Boolean.TRUE.equals treats a null displayValueSync as false.
        if (sync.isArchiveWorkflow() || Boolean.TRUE.equals(displayValueSync)) {
            deleteConfig = DeleteConfig.getNoDelete();
        } else if (sync.isAnyAttachmentType()) {
            deleteConfig = DeleteConfig.getHardDelete();
        } else {
            DeleteType deleteType;
            if (sync.getOptions().getRecordsDelete() == RecordsDelete.SYSTEM) {
                deleteType = getSystemValue();
            } else {
                // Matches the option to a DeleteType by constant name. valueOf throws
                // IllegalArgumentException if DeleteType has no constant with that name.
                deleteType = DeleteType.valueOf(getSyncValue(sync).name());
            }
            deleteConfig = new DeleteConfig(
                    deleteType,
                    deleteType != DeleteType.HARD &&
                            propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.enabled", Boolean.class, false)
            );
        }

        return deleteConfig;
    }

    public RecordsDelete getSyncValue(SynchronizationEntity sync) {
        return sync.getOptions().getRecordsDelete();
    }

    public DeleteType getSystemValue() {
        // The property is read with no default value given.
        return propertiesAccessor.getProperty("lordeTia.replication.delete.type", DeleteType.class);
    }

}
