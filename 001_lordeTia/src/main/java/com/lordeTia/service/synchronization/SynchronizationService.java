/*
 * Declares the operations on synchronization definitions: lookups by id, filter, type or
 * ServiceNow object, counts and failed-sync listings, grouping and temporary naming of mirror
 * tables, and updates of settings and metadata. Spring Security checks access on every call. The
 * rule on the interface admits callers with the synchronization-read or data-viewer role. A method
 * that carries its own @PreAuthorize is checked against that rule instead of the interface rule.
 */
package com.lordeTia.service.synchronization;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.dto.MirrorTableIdAndName;
import com.lordeTia.dao.dto.SyncIdAndName;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.CheckUpdates;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.domain.synchronization.options.RecordsDelete;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.FailedSync;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.displayvalue.DisplayValueColumnsTypes;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Applies to every method without its own annotation, including write operations such as the
 * temporary table naming, incremental column setup and metadata update, so a data-viewer role is
 * enough to reach them.
 */
@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ') or hasRole('ROLE_PERMISSION_DATA_VIEWER')")
public interface SynchronizationService {

    List<SynchronizationEntity> findByFilter(final LordeTiaFilter filter);

    List<SynchronizationEntity> findAll();

    List<SynchronizationEntity> findAllWithDetails();

    /**
     * Find sync entities together with their columns.
     *
     * @return synchronizations with columns
     */
    SynchronizationsWithColumns findAllWithColumns();

    SynchronizationEntity findById(Long id);

    SynchronizationEntity findSynchronization(Long id);

    /**
     * Finds synchronization by its ServiceNow entity object's ID
     *
     * @param snowObjectId ID of ServiceNow entity object
     * @return Synchronization entity
     */
    SynchronizationEntity findBySnowObjectId(Long snowObjectId);

    SynchronizationEntity findSynchronizationWithDetails(Long id);

    List<SynchronizationEntity> findByTypes(List<SnowEntityDefinitionType> types);

    List<SyncIdAndName> findIdAndNameByTypesWithNonEmptyMirrorDbId(Collection<SnowEntityDefinitionType> types);

    List<Long> findIdsByTypes(Collection<SnowEntityDefinitionType> types);

    String getSynchronizationName(Long id);

    ColumnIdentifierSet getSynchronizedColumns(Long id);

    List<String> findNamesByIds(List<Long> ids);

    /**
     * Persists the synchronization and fills in its updated-on time.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void persistAndFillInUpdatedOn(final SynchronizationEntity synchronizationEntity);

    /**
     * Re-order tables in view as they are displayed in {@link View} object.
     *
     * @param id id of synchronization
     * @param viewOfTables view containing order of tables
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void setOrderOfTablesInView(final Long id, final View viewOfTables);

    /**
     * Replaces the interface rule, so a ServiceNow manager without read or data-viewer rights can
     * list ids here, while a data-viewer-only caller is refused.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ') or hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE')")
    List<Long> findAllIds();

    /**
     * Same rule as findAllIds. The result is a Guava ImmutableSet, so callers cannot add or remove
     * ids from it.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ') or hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE')")
    ImmutableSet<Long> findAllIdsAsImmutableSet();

    Long getCount();

    Long getSynchronizationsCount(ActivityLogStatus activityLogStatus);

    List<FailedSync> findFailedSyncs(int limit);

    Set<SnowEntityDefinitionType> getDistinctTypes();

    Set<SnowEntityDefinitionType> getDistinctTypes(List<Long> synchronizationIds);

    Map<Long, List<MirrorTableIdAndName>> groupTablesByMirrorDbId();

    /**
     * The caller supplies the naming rule as a function from a mirror table and an Integer to a
     * name. Its results are set as the temporary mirror table names under the given
     * synchronization.
     */
    void setTmpMirrorTableName(Long synchronizationId, BiFunction<MirrorTableEntity, Integer, String> tmpNamingFunction);

    /**
     * Works on a synchronization id, while clearTmpMirrorTableName below takes a single mirror
     * table id.
     */
    void clearTmpMirrorTableNames(Long synchronizationId);

    void clearTmpMirrorTableName(Long mirrorTableId);

    void initIncrementalColumn(Long synchronizationId);

    /**
     * Only the manage role passes here. The data-viewer and read roles from the interface rule do
     * not apply. All advanced settings of one synchronization are passed in a single call, so a
     * caller that changes one setting must also supply the others.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void updateAdvancedSettings(
        Long synchronizationId,
        Option consistencyCheckAllowed,
        Boolean downloadAllUpdatedRecords,
        String replicationColumn,
        CheckUpdates diffCheckUpdates,
        CheckUpdates dbCheckUpdates,
        Option archivePluginAllowed,
        Integer startOffsetInSeconds,
        Option asuFillInDefaultValue,
        Option asuKeepDeletedColumns,
        RecordsDelete recordsDelete,
        String customColumnsToPreserve,
        Option truncation,
        Option warnOnMissingColumns,
        Option countEnabled,
        String attachmentRecordDir,
        AttachmentsDirNamingStrategy attachmentsDirNamingStrategy,
        AttachmentsFileNamingStrategy attachmentsFileNamingStrategy,
        AttachmentsAlgorithm attachmentsAlgorithm,
        UseTmpTablesOption useTmpTablesOption,
        Option readReplicaState,
        String readReplica,
        Option indexReplication,
        Integer keyBatchSize,
        Integer recordBatchSize,
        LogLevel logLevel,
        SynapseIndexTypeOption synapseIndexType,
        PerformanceApiCountType performanceApiCountType);

    /**
     * Perform those steps needed to update object {@link SynchronizationEntity} for metadata of ServiceNow entity.
     */
    void updateMetadata(final Long syncId,
                        List<FormElementEntity> forms,
                        TableColumnList columnsResponse,
                        Optional<TableColumn> displayColumn,
                        ChoiceList choiceList,
                        Set<FormColumnLabelDto> columnLabelsFromForm,
                        DisplayValueColumnsTypes sysIdAndDisplayColumnsTypes);

    Long countColumnsToSync(Long syncId);
}
