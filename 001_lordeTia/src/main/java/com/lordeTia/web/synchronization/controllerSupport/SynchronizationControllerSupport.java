/*
 * Declares a strategy, extending GenericStrategy, that supplies the synchronization settings page
 * with defaults and choice lists. These cover the delete type per entity type, whether inherited
 * columns are included, schema update options, and reference field types per backup format. The
 * String state methods report the state of single settings for a backup format.
 * setModelOfSettingsPage fills the Spring ModelMap for that page.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;
import java.util.Optional;

import org.springframework.ui.ModelMap;

public interface SynchronizationControllerSupport extends GenericStrategy {

    /**
     * Empty when the entity type has no default delete type.
     */
    Optional<DeleteType> getDefaultDeleteType(SnowEntityDefinitionType entityType);

    boolean getDefaultIncludeInheritedColumns();

    List<AutoSchemaUpdate> getAutoSchemaUpdateOptions();

    List<ReferenceFieldType> getReferenceFieldTypes(BackupFormat backupFormat);

    /**
     * existingSynchronization is present when settings start from an existing synchronization.
     */
    String getReferenceFieldTypeState(BackupFormat backupFormat, Optional<SynchronizationEntity> existingSynchronization);

    String getAutoSchemaUpdateState(BackupFormat backupFormat);

    String getIncludeInheritedColumnsState(BackupFormat backupFormat, AbstractSncObject abstractSncObject);

    void setModelOfSettingsPage(ModelMap model, SnowEntityDefinitionType entityType, BackupFormat backupFormat,
                                Optional<SynchronizationEntity> existingSynchronization);

}
