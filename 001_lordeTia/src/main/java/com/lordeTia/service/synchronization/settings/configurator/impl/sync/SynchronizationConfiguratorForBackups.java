/*
 * Configures backup synchronizations. It stores the retention period and format on the backup
 * entity, then derives the delete type, reference field type, auto schema update and
 * inherited-columns flag from the chosen format. These override the values the common steps copied
 * from the form.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForBackups extends AbstractSynchronizationConfigurator {

    @Override
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        (( SnowBackupEntity) sync.getSnowObject()).setRetentionPeriod(settings.getRetentionPeriod());
        (( SnowBackupEntity) sync.getSnowObject()).setFormat(settings.getFormat());
        // CSV forces delete type NONE and keeps the form's reference field type, or uses
        // DISPLAY_VALUES when the form gives none.
        if (settings.getFormat() == BackupFormat.CSV) {
            sync.setDeleteType(DeleteType.NONE);
            if (settings.getReferenceFieldType() == null) {
                // CSV backups default to display values for reference fields
                sync.setReferenceFieldType(ReferenceFieldType.DISPLAY_VALUES);
            } else {
                sync.setReferenceFieldType(settings.getReferenceFieldType());
            }
        } else {
            // Any other format, including a null one, always uses BOTH and keeps the delete type
            // from the form.
            sync.setReferenceFieldType(ReferenceFieldType.BOTH);
        }
        // XML also forces auto schema update on and inherited columns included, so an XML backup
        // ends with BOTH, ENABLED and true whatever the form chose.
        if (settings.getFormat() == BackupFormat.XML) {
            sync.setAutoSchemaUpdate(AutoSchemaUpdate.ENABLED);
            sync.setIncludeInheritedColumns(true);
        }
        super.fillObjectSpecificFields(sync, settings);
    }

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.BACKUP;
    }

}
