/*
 * Serves synchronization entities to the rest of the program through its DAOs and JPA named
 * queries, and writes setting and metadata changes back onto entities loaded by id. Read methods
 * run in read-only transactions. The other methods use the class-level read-write transaction, so
 * changes to managed entities are written when it commits, not by explicit save calls; the
 * exception is new option entries in updateAdvancedSettings, which are persisted directly.
 * findSynchronization turns a missing id into SynchronizationNotFoundException, and the id-based
 * readers reuse it. Temporary mirror table names follow a two-step lifecycle:
 * setTmpMirrorTableName assigns them for a sync, and the two clear methods reset them per sync or
 * per table.
 */
package com.lordeTia.service.synchronization;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.MirrorTableDao;
import com.lordeTia.dao.LordeTiaJpaBaseDao;
import com.lordeTia.dao.SnowObjectDao;
import com.lordeTia.dao.SyncOptionDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.dao.dto.MirrorTableIdAndName;
import com.lordeTia.dao.dto.SyncIdAndName;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.CheckUpdates;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SyncOptionEntity;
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
import com.lordeTia.dto.ChoiceValueMapper;
import com.lordeTia.dto.FailedSync;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.displayvalue.DisplayValueColumnsTypes;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * The class-level annotation gives a read-write transaction to each method without its own
 * annotation, such as findSynchronization, persistAndFillInUpdatedOn, setOrderOfTablesInView and
 * updateMetadata; the readOnly overrides apply only to the methods that declare them.
 */
@Transactional
@Service("synchronizationService")
public class SynchronizationServiceImpl implements SynchronizationService {

    private final Logger logger = LoggerFactory.getLogger(SynchronizationServiceImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Autowired
    private SyncOptionDao syncOptionDao;

    @Autowired
    private SnowObjectDao snowObjectDao;

    @Autowired
    private MirrorTableDao mirrorTableDao;

    @Autowired
    private DataArchivingPlugin dataArchivingPlugin;

    @Autowired
    private Strategy strategy;

    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationEntity> findByFilter(LordeTiaFilter filter) {
        return synchronizationDao.findListByFilter(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationEntity> findAll() {
        return synchronizationDao.loadAll();
    }
    
    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationEntity> findAllWithDetails() {
        final List<SynchronizationEntity> syncs = synchronizationDao.loadAll();
        // Each entity's loadDetails runs while the read-only transaction is still open, before the
        // list is returned to the caller.
        syncs.forEach(SynchronizationEntity::loadDetails);
        return syncs;
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationsWithColumns findAllWithColumns() {
        // Syncs are loaded together with their snow object, and their tags are loaded inside the
        // same transaction.
        final List<SynchronizationEntity> syncs = synchronizationDao.loadAllWithSnowObject();
        syncs.forEach(SynchronizationEntity::loadTags);
        // A LinkedHashSet drops ids shared by several syncs and keeps first-seen order; for
        // example, syncs on objects {1,2} and {2,3} yield [1,2,3]. Syncs without a snow object add
        // nothing, and if no sync has one, the empty set still goes to both column queries.
        final Set<Long> snowObjectIds = new LinkedHashSet<>();
        for (SynchronizationEntity sync : syncs) {
            if (sync.getSnowObject() != null) {
                snowObjectIds.addAll(sync.getSnowObject().getEntityIdOfThisAndAllRelatedObjects());
            }
        }
        // The result bundles the syncs with the column references and the excluded column
        // references found for the same id set.
        return new SynchronizationsWithColumns(syncs, 
                snowObjectDao.findColumnRefs(snowObjectIds),
                snowObjectDao.findExcludedColumnRefs(snowObjectIds));
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationEntity findBySnowObjectId(Long snowObjectId) {
        return synchronizationDao.findBySnowObjectId(snowObjectId);
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationEntity findById(Long id) {
        return findSynchronization(id);
    }

    @Override
    public SynchronizationEntity findSynchronization(final Long id) {
        // The DAO lookup may return null; this method turns that into a logged
        // SynchronizationNotFoundException carrying a message key, so findById,
        // findSynchronizationWithDetails, getSynchronizationName and getSynchronizedColumns never
        // receive a null sync.
        final SynchronizationEntity sync = synchronizationDao.findById(id);
        if (sync == null) {
            logger.info("[syncId={}] Synchronization does not exist.", id);
            throw new SynchronizationNotFoundException(ResolvableMessageContext.of("error.synchronization.doesnt.exist"));
        }
        return sync;
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationEntity findSynchronizationWithDetails(Long id) {
        final SynchronizationEntity sync = findSynchronization(id);
        // loadDetails is called on the entity found by findSynchronization, inside this read-only
        // transaction.
        sync.loadDetails();
        return sync;
    }

    @Override
    @Transactional(readOnly = true)
    public String getSynchronizationName(Long id) {
        // A null id fails here with IllegalArgumentException, before any logging or lookup.
        Assert.notNull(id, "Synchronization ID must not be null");
        logger.debug("Getting name of synchronization for sync {}", id);
        final SynchronizationEntity sync = findSynchronization(id);
        final String name = sync.getName();
        logger.debug("Synchronization entity name is {}", name);
        return name;
    }

    @Override
    @Transactional(readOnly = true)
    public ColumnIdentifierSet getSynchronizedColumns(Long id) {
        Assert.notNull(id, "Synchronization ID must not be null");
        logger.debug("Getting synchronized columns from synchronization's snow table for sync {}", id);
        final SynchronizationEntity sync = findSynchronization(id);
        // The column identifiers come from the tables metadata of the sync's snow object, not from
        // a separate query.
        final ColumnIdentifierSet columnIdentifiers = sync.getSnowObject().getTablesMetaData().getColumnIdentifiers();
        logger.debug("Synchronization columns returned");
        return columnIdentifiers;
    }
    
    @Override
    @Transactional(readOnly = true)
    public List<String> findNamesByIds(List<Long> ids) {
        // A null or empty id list returns a new mutable empty list without touching the database.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        // The named query runs through PaginatedQuery with the synchronization DAO's entity
        // manager, and the whole id list is bound to the syncIds parameter.
        final LordeTiaJpaBaseDao.PaginatedQuery paginatedQuery = new LordeTiaJpaBaseDao.PaginatedQuery("SynchronizationEntity.findSyncNamesByIds", synchronizationDao.getEntityManager());
        return paginatedQuery.queryAll("syncIds", ids);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findAllIds() {
        return synchronizationDao.findAllIds();
    }

    @Override
    @Transactional(readOnly = true)
    public ImmutableSet<Long> findAllIdsAsImmutableSet() {
        // Guava's ImmutableSet collector removes duplicate ids and keeps the order in which
        // findAllIds first returned them.
        return findAllIds().stream()
                           .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public void persistAndFillInUpdatedOn(SynchronizationEntity sync) {
        String username = userService.getLoggedInUsername();
        // When the logged-in username is null or blank, updatedBy gets the literal <SCHEDULER>
        // instead; for example, an empty username records <SCHEDULER>.
        if (!StringUtilsExtension.hasText(username)) {
            username = "<SCHEDULER>";
        }
        // Only the update timestamp and user are set on the passed entity. Nothing is persisted
        // here, so the values reach the database only if the entity is managed when the
        // transaction commits.
        sync.setUpdated(new Date());
        sync.setUpdatedBy(username);
    }

    @Override
    public void setOrderOfTablesInView(Long syncId, View view) {
        final SynchronizationEntity sync = synchronizationDao.findById(syncId);
        // Only view-type syncs are changed; for any other type the call does nothing.
        if (sync.isViewType()) {
            for (TableOfView tableOfView : view.getTablesIncluded()) {
                // The cast to SnowViewEntity relies on the isViewType check above. Each table of
                // the given view is matched by name, and names the view entity does not know are
                // skipped without error.
                final SnowTableEntity snowTable = ((SnowViewEntity) sync.getSnowObject()).findTableByName(tableOfView.getName());
                if (snowTable != null) {
                    snowTable.setOrderInView(tableOfView.getOrder());
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationEntity> findByTypes(List<SnowEntityDefinitionType> types) {
        final EntityManager entityManager = synchronizationDao.getEntityManager();
        final TypedQuery<SynchronizationEntity> query = entityManager.createNamedQuery("SynchronizationEntity.findByType", SynchronizationEntity.class);
        // Each definition type is mapped to its snow object class, and that list of classes is
        // bound as the types parameter of the named query.
        query.setParameter("types", CollectionUtils.toList(types, SnowEntityDefinitionType::getSnowObjectClass));
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<SyncIdAndName> findIdAndNameByTypesWithNonEmptyMirrorDbId(Collection<SnowEntityDefinitionType> types) {
        final EntityManager entityManager = synchronizationDao.getEntityManager();
        final TypedQuery<SyncIdAndName> query = entityManager.createNamedQuery("SynchronizationEntity.findIdAndNameByTypes", SyncIdAndName.class);
        // Uses the same type-to-class mapping as findByTypes; this named query returns id and name
        // pairs.
        query.setParameter("types", CollectionUtils.toList(types, SnowEntityDefinitionType::getSnowObjectClass));
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> findIdsByTypes(Collection<SnowEntityDefinitionType> types) {
        final EntityManager entityManager = synchronizationDao.getEntityManager();
        final TypedQuery<Long> query = entityManager.createNamedQuery("SynchronizationEntity.findIdsByType", Long.class);
        // Uses the same type-to-class mapping as findByTypes; this named query returns only ids.
        query.setParameter("types", CollectionUtils.toList(types, SnowEntityDefinitionType::getSnowObjectClass));
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getCount() {
        return synchronizationDao.getCount();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getSynchronizationsCount(ActivityLogStatus status) {
        return synchronizationDao.getCountByStatus(status);
    }

    @Override
    @Transactional(readOnly = true)
    public List<FailedSync> findFailedSyncs(int count) {
        final EntityManager  entityManager = synchronizationDao.getEntityManager();
        final TypedQuery<FailedSync> query = entityManager.createNamedQuery("SynchronizationEntity.findFailedByStatus", FailedSync.class);
        // At most count rows are returned; which failed syncs come first is decided by the named
        // query.
        query.setMaxResults(count);
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public Set<SnowEntityDefinitionType> getDistinctTypes() {
        return synchronizationDao.getDistinctTypes();
    }

    @Override
    @Transactional(readOnly = true)
    public Set<SnowEntityDefinitionType> getDistinctTypes(List<Long> ids) {
        return synchronizationDao.getDistinctTypes(ids);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, List<MirrorTableIdAndName>> groupTablesByMirrorDbId() {
        return synchronizationDao.groupTablesByMirrorDbId();
    }

    @Override
    @Transactional
    public void setTmpMirrorTableName(Long syncId, BiFunction<MirrorTableEntity, Integer, String> tmpTableNameAssigner) {
        Assert.notNull(syncId, "syncId must not be null");
        final EntityManager entityManager = synchronizationDao.getEntityManager();
        // All mirror tables of the sync are loaded first, so their total is known before naming
        // starts.
        final TypedQuery<MirrorTableEntity> query = entityManager.createNamedQuery("MirrorTableEntity.findBySyncId", MirrorTableEntity.class);
        query.setParameter("syncId", syncId);
        final List<MirrorTableEntity> mirrorTables = query.getResultList();
        // The assigner gets each table together with the total count; with three tables it is
        // called three times, each time with 3. The names are set on managed entities and written
        // when the transaction commits.
        mirrorTables.forEach(mirrorTableEntity -> mirrorTableEntity.setTmpName(tmpTableNameAssigner.apply(mirrorTableEntity, mirrorTables.size())));
    }

    @Override
    @Transactional
    public void clearTmpMirrorTableNames(Long syncId) {
        Assert.notNull(syncId, "syncId must not be null");
        final EntityManager entityManager = synchronizationDao.getEntityManager();
        // A bulk JPQL update clears the names for the whole sync without loading the tables.
        // Mirror table entities already loaded in this persistence context keep their previous
        // tmpName in memory.
        final Query query = entityManager.createNamedQuery("MirrorTableEntity.clearTmpNameBySyncId");
        query.setParameter("syncId", syncId);
        query.executeUpdate();
    }

    @Override
    @Transactional
    public void clearTmpMirrorTableName(Long mirrorTableId) {
        Assert.notNull(mirrorTableId, "mirrorTableId must not be null");
        final MirrorTableEntity mirrorTableEntity = mirrorTableDao.findById(mirrorTableId);
        // A missing table fails with IllegalArgumentException; the supplier builds the message
        // with the id only when the assertion fails.
        Assert.notNull(mirrorTableEntity, () -> "mirrorTableEntity does not exist: mirrorTableId=" + mirrorTableId);
        mirrorTableEntity.setTmpName(null);
    }

    @Override
    @Transactional
    public void initIncrementalColumn(Long syncId) {
        final SynchronizationEntity sync = synchronizationDao.findById(syncId);
        // A new initializer is built on each call from the archiving plugin and the strategy bean.
        final IncrementalColumnInitializer initializer = new IncrementalColumnInitializer(dataArchivingPlugin, strategy);
        // A sync that is already initialized is left untouched, so an existing incremental column
        // is not overwritten.
        if (initializer.isInitialized(sync)) {
            logger.trace("[syncId={}] Incremental column already initialized.", syncId);
            return;
        }
        // Otherwise, the column name the initializer derives for this sync is stored on the
        // managed entity.
        final String incrementalColumnName = initializer.getIncrementalColumnName(sync);
        logger.info("[syncId={}] Initializing an incremental column to '{}'", syncId, incrementalColumnName);
        sync.setIncrementalColumn(incrementalColumnName);
    }

    @Override
    @Transactional
    public void updateAdvancedSettings(Long syncId,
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
                                       PerformanceApiCountType performanceApiCountType) {
        final SynchronizationEntity sync = synchronizationDao.findById(syncId);

        // Every setting below is overwritten with its argument, null values included, except four
        // that get defaults. A null temp-table option, or a null attachment directory or file
        // naming strategy, becomes SYSTEM, and a null attachments algorithm becomes AUTO.
        sync.setConsistencyCheckAllowed(consistencyCheckAllowed);
        sync.setCheckRecordsMatchingQuery(downloadAllUpdatedRecords);
        // replicationColumn is stored as the incremental column and replaces any value
        // initIncrementalColumn chose earlier.
        sync.setIncrementalColumn(replicationColumn);
        sync.setDiffCheckUpdates(diffCheckUpdates);
        sync.setDbCheckUpdates(dbCheckUpdates);
        sync.setCleanAndSyncToTmpTable(useTmpTablesOption == null ? UseTmpTablesOption.SYSTEM : useTmpTablesOption);
        sync.getOptions().setAttachmentRecordDir(attachmentRecordDir);
        sync.getOptions().putAttachmentsDirNamingStrategy(attachmentsDirNamingStrategy == null ? AttachmentsDirNamingStrategy.SYSTEM : attachmentsDirNamingStrategy);
        sync.getOptions().putAttachmentsFileNamingStrategy(attachmentsFileNamingStrategy == null ? AttachmentsFileNamingStrategy.SYSTEM : attachmentsFileNamingStrategy);
        sync.getOptions().putAttachmentAlgorithm(attachmentsAlgorithm == null ? AttachmentsAlgorithm.AUTO : attachmentsAlgorithm);
        sync.getOptions().putArchivePlugin(archivePluginAllowed);
        sync.getOptions().putIndexReplication(indexReplication);
        sync.getOptions().putStartOffsetInSeconds(startOffsetInSeconds);
        sync.getOptions().putAutoSchemaUpdateFillInDefaultValue(asuFillInDefaultValue);
        sync.getOptions().putAutoSchemaUpdateKeepDeletedColumns(asuKeepDeletedColumns);
        sync.getOptions().setRecordsDelete(recordsDelete);
        sync.getOptions().setCustomColumnsToPreserve(customColumnsToPreserve);
        sync.getOptions().putTruncation(truncation);
        sync.getOptions().putMissingColumnsWarning(warnOnMissingColumns);
        sync.getOptions().putCountEnabled(countEnabled);
        sync.getOptions().setReadReplica(readReplicaState, readReplica);
        sync.getOptions().putKeyBatchSize(keyBatchSize);
        sync.getOptions().putRecordBatchSize(recordBatchSize);
        sync.getOptions().setLogLevel(logLevel);
        sync.getOptions().setSynapseIndexType(synapseIndexType);
        sync.getOptions().setPerformanceApiCountType(performanceApiCountType);

        // persist options that have not been stored yet
        for (SyncOptionEntity syncOptionEntity : sync.getOptions().values()) {
            // The put and set calls above may add option entries that have no entity id yet, and
            // those are persisted here. Entries that already have an id are managed and are
            // updated at commit.
            if (syncOptionEntity.getEntityId() == null) {
                syncOptionDao.persist(syncOptionEntity);
            }
        }
    }

    @Override
    public void updateMetadata(Long syncId, List<FormElementEntity> formElements,
                               TableColumnList columnsToUpdate, Optional<TableColumn> displayValueColumn,
                               ChoiceList choices, Set<FormColumnLabelDto> formColumnLabels, DisplayValueColumnsTypes dvColumnTypes) {
        final SynchronizationEntity sync = synchronizationDao.findById(syncId);
        // All later steps look columns up by name in this map; names absent from it are ignored,
        // so unknown columns in the inputs never cause an error.
        final Map<String, SnowColumnEntity> columnsMap = sync.getSnowObject().getColumnsMap();

        // The existing collection instance is cleared and refilled instead of being replaced, so
        // the form elements are fully swapped for the given list. The flush deletes the old ones
        // first; Hibernate would otherwise insert the new ones before, against the unique key.
        sync.getFormElementEntities().clear();
        synchronizationDao.getEntityManager().flush();
        sync.getFormElementEntities().addAll(formElements);

        // Only the given display value column is flagged as form title; flags set on other columns
        // earlier are not reset here.
        displayValueColumn.ifPresent(column -> {
            SnowColumnEntity snowColumn = columnsMap.get(column.getColumnName());
            if (snowColumn != null) {
                snowColumn.setFormTitleColumn(true);
            }
        });

        // Entries without a column name are dropped first; matching columns get the reference and
        // choice copied over as given, null values included.
        columnsToUpdate.stream()
            .filter(tableColumn -> tableColumn.getColumnName() != null)
            .forEach(tableColumn -> {
                SnowColumnEntity snowColumn = columnsMap.get(tableColumn.getColumnName());
                if (snowColumn != null) {
                    snowColumn.setReference(tableColumn.getReference());
                    snowColumn.setChoice(tableColumn.getChoice());
                }
            });

        // For each choice, the column label is set, and the column's own choice value collection
        // is cleared and refilled with the result of ChoiceValueMapper.mergeChoiceValues, keeping
        // the same collection instance.
        choices.forEach(choice -> {
                final SnowColumnEntity snowColumn = columnsMap.get(choice.getElement());
                if (snowColumn != null) {
                    snowColumn.setColumnLabel(choice.getColumnLabel());
                    snowColumn.getChoiceValues().clear();
                    snowColumn.getChoiceValues().addAll(ChoiceValueMapper.mergeChoiceValues(choice, snowColumn));
                }
            });

        // Form labels are applied after the choice labels, so when both name the same column, the
        // label from formColumnLabels is the one kept.
        formColumnLabels.forEach(columnLabel -> {
            final SnowColumnEntity snowColumn = columnsMap.get(columnLabel.columnName());
            if (snowColumn != null) {
                snowColumn.setColumnLabel(columnLabel.label());
            }
        });

        // Each column with an entry in dvColumnTypes gets its display value type name, length and
        // array flag; columns without an entry keep their previous values.
        columnsMap.values().forEach(column -> {
            final SnowDataType snowDataType = dvColumnTypes.get(column.getName());
            if (snowDataType != null) {
                column.setDvType(snowDataType.getTypeName());
                column.setDvLength(snowDataType.getLength());
                column.setDvIsArrayType(snowDataType.isArray());
            }
        });
    }

    @Override
    @Transactional(readOnly = true)
    public Long countColumnsToSync(Long syncId) {
        Assert.notNull(syncId, "syncId must not be null");
        // The count comes from a named query run on the option DAO's entity manager;
        // getSingleResult expects exactly one Long row for the sync id.
        return syncOptionDao.getEntityManager().createNamedQuery("SnowObjectEntity.countColumnsToSync", Long.class)
                            .setParameter("syncId", syncId)
                            .getSingleResult();
    }
}
