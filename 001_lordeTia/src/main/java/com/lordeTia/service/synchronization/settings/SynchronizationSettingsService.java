/*
 * Declares the create, update and teardown operations for synchronization settings. The
 * implementations shown each name one SnowEntityDefinitionType through getSupportedType(). Each
 * implements the six-argument update and create overloads and the two default-name methods. Some
 * of them also override the mirror-table and temporary-table drops. Column-level operations share
 * one long parameter list, so that checking, updating, and updating together with the mirror table
 * take identical input.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.async.AsyncProcessSummary;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * By default this allows a caller with any of the four execute roles or the manage role. The
 * update and create overrides shown carry their own method-level annotation, which Spring applies
 * in place of this one, so they require the manage role alone.
 */
@PreAuthorize("hasAnyRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_CLEAN_AND_SYNC', " +
                               "'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL', " +
                               "'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_DIFF', " +
                               "'ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM') " +
        "or hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
public interface SynchronizationSettingsService extends GenericStrategy {

    boolean updateSynchronizationSettings(Long id, SynchronizationSettingsForm synchronizationSettingsForm, CleanAndSyncToTmpTable cleanAndSyncToTmpTable);

    /**
     * Of the implementations shown, only the archive one reads the two column-name lists. The
     * others ignore them and pass the remaining arguments to the shared update.
     */
    boolean updateSynchronizationSettings(Long id, SynchronizationSettingsForm synchronizationSettingsForm, ColumnMappings existingColumnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude, CleanAndSyncToTmpTable cleanAndSyncToTmpTable);

    ColumnsSettingsUpdateResult updateColumns(Long synchronizationId, ColumnIdentifierSet columnIdentifiersToSync, ColumnIdentifierSet columnIdentifiersToExclude, AbstractSncObject snowObjectDto, Changes metaDataUpdates, AutoSchemaUpdateConfig autoSchemaUpdateConfig, CleanAndSyncToTmpTable cleanAndSyncToTmpTable, NewColumnsTreatment newColumnTreatments);

    ColumnsSettingsUpdateResult updateColumnsAndMirrorTable(Long synchronizationId, ColumnIdentifierSet columnIdentifiersToSync, ColumnIdentifierSet columnIdentifiersToExclude, AbstractSncObject snowObjectDto, Changes metaDataUpdates, AutoSchemaUpdateConfig autoSchemaUpdateConfig, CleanAndSyncToTmpTable cleanAndSyncToTmpTable, NewColumnsTreatment newColumnTreatments);

    /**
     * Takes the same arguments as updateColumns and updateColumnsAndMirrorTable, but returns a
     * boolean instead of a ColumnsSettingsUpdateResult.
     */
    boolean checkMirrorTableWillBeCleared(Long synchronizationId, ColumnIdentifierSet columnIdentifiersToSync, ColumnIdentifierSet columnIdentifiersToExclude, AbstractSncObject snowObjectDto, Changes metaDataUpdates, AutoSchemaUpdateConfig autoSchemaUpdateConfig, CleanAndSyncToTmpTable cleanAndSyncToTmpTable, NewColumnsTreatment newColumnTreatments);

    /**
     * Each of type and name is passed with a matching default value, along with a flag for whether
     * the column is a DV column.
     */
    void updateColumnMapping(Long id, Long columnId, String type, String defaultType, String name, String defaultName, boolean isDvColumn);

    void updateLatestColumnsMetaData(Long synchronizationId, Changes metaDataChanges);

    Long createSynchronizationSettings(CreateSynchronizationForm createSynchronizationForm, SynchronizationSettingsForm synchronizationSettingsForm, SchedulersForm schedulersForm, ColumnMappings columnMappings);

    /**
     * This is the overload that the implementations shown override. They receive the column-name
     * lists here even when they do not use them.
     */
    Long createSynchronizationSettings(CreateSynchronizationForm createSynchronizationForm, SynchronizationSettingsForm synchronizationSettingsForm, SchedulersForm schedulersForm, ColumnMappings columnMappings, List<String> columnNamesToSync, List<String> columnNamesToExclude);

    AsyncProcessSummary bulkCreate(BulkCreateForm bulkCreateForm, BulkSynchronizationSettingsForm bulkSynchronizationSettingsForm, SchedulersForm schedulersForm);

    /**
     * The implementations shown derive this by appending a suffix to the given name.
     */
    String getDefaultSynchronizationName(String name);

    /**
     * The backup-attachment implementation returns null here, because that kind has no mirror
     * table.
     */
    String getDefaultMirrorTableName(String name);

    /**
     * The attachment-bearing implementations first call the superclass drop, then remove local
     * files or directories. The backup-attachment one deletes backups instead and never calls the
     * superclass.
     */
    void dropMirrorTables(SynchronizationEntity synchronization);

    /**
     * The backup-attachment implementation overrides this with a no-op.
     */
    void dropTemporaryTables(SynchronizationEntity synchronization);
}
