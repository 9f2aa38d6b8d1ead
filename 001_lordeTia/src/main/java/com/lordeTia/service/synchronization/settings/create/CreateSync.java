/*
 * Builds and saves a new synchronization from the submitted forms. The settings form supplies the
 * basic flags, mirror targets and tags. A configurator chosen through the strategy lookup by
 * entity type fills in the rest. For tables, the records-matching-query check may then be switched
 * off. Only after the entity is persisted are its schedulers configured and a creation audit event
 * raised, and the id produced by persist is returned.
 */
package com.lordeTia.service.synchronization.settings.create;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.audit.events.sync.SyncCreatedEvent;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.UserQueryEntity;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.audit.AuditService;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.CheckRecordsMatchingQueryPolicy;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.SynchronizationConfigurator;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CreateSync {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private SynchronizationLogger syncLogger;
    @Autowired
    private UserService userService;
    @Autowired
    private SchedulerService schedulerService;
    @Autowired
    private IndexReplicationFeature indexReplicationFeature;
    @Autowired
    private Strategy strategy;
    @Autowired
    private SynchronizationDao syncDao;
    @Autowired
    private AuditService auditService;
    @Autowired
    private MirrorDbService mirrorDbService;
    @Autowired
    private TagService tagService;

    /**
     * settingsForm and schedulersForm are not asserted, and tableRotationGroup is handed unchanged
     * to the configurator.
     */
    public Long create(CreateSynchronizationForm createForm,
                       SynchronizationSettingsForm settingsForm,
                       SchedulersForm schedulersForm,
                       ColumnMappings columnMappings,
                       SnowObjectEntity snowObjectEntity,
                       AbstractSncObject syncObject,
                       Optional<TableRotationGroup> tableRotationGroup) {
        // Spring's Assert throws IllegalArgumentException with the given message, so a missing
        // form, object entity or sync object stops creation before anything is logged or built.
        Assert.notNull(createForm, "CreateSynchronizationForm must not be null");
        Assert.notNull(snowObjectEntity, "SnowObjectEntity must not be null");
        Assert.notNull(syncObject, "Sync object must not be null");

        syncLogger.log(logger, "Creating a new synchronization");
        // The creator recorded on the sync is whoever is logged in at call time.
        String loggedInUsername = userService.getLoggedInUsername();

        SynchronizationEntity newSync = new SynchronizationEntity();
        newSync.setEnabled(settingsForm.isEnabled());
        newSync.setCreated(new Date());
        newSync.setCreatedBy(loggedInUsername);
        newSync.setIncludeInheritedColumns(settingsForm.isIncludeInheritedColumns());
        newSync.setAutoSchemaUpdate(settingsForm.getAutoSchemaUpdate());
        newSync.setReferenceFieldType(settingsForm.getReferenceFieldType());
        newSync.setSnowObject(snowObjectEntity);
        // Computed once and used twice: as the default for the flag below and as input to the
        // later disabling check. It depends on the object name, whether the object's columns
        // include sys_updated_on, and the chosen incremental column.
        boolean recordsCanBeUpdated = CheckRecordsMatchingQueryPolicy.recordsCanBeUpdatedSinceLastRun(snowObjectEntity.getName(),
                syncObject.getAllColumns().containsColumn("sys_updated_on"),
                settingsForm.getIncrementalColumn());
        // An explicit Boolean from the form wins, and only a null falls back to the computed
        // value. Example: a null form value with recordsCanBeUpdated true gives true.
        newSync.setCheckRecordsMatchingQuery(settingsForm.getCheckRecordsMatchingQuery() != null
                        ? settingsForm.getCheckRecordsMatchingQuery().booleanValue()
                        : recordsCanBeUpdated);
        newSync.setConsistencyCheckAllowed(Option.parse(settingsForm.getConsistencyCheckAllowed()));
        newSync.setIncrementalColumn(settingsForm.getIncrementalColumn());
        // Each mirror target is looked up only when its id was given, so a null id leaves that
        // target unset.
        if (settingsForm.getMirrorDbId() != null) {
            newSync.setMirrorDb(mirrorDbService.findById(settingsForm.getMirrorDbId()));
        }
        if (settingsForm.getMirrorFsId() != null) {
            newSync.setMirrorFs(mirrorDbService.findById(settingsForm.getMirrorFsId()));
        }
        newSync.setTags(tagService.getOrCreateTags(settingsForm.getTags()));
        // Placed after the mirror targets are assigned because it reads newSync's priority mirror
        // id. Column-update detection is turned on when index replication is globally enabled for
        // that mirror.
        final ChangesDetectorFeatures changesDetectorFeatures = ChangesDetectorFeatures.withColumnUpdates(indexReplicationFeature.isEnabledGlobally(newSync.getMirrorDbPriorityId()));
        // The configurator is picked by the form's entity type and may change newSync further, so
        // the checks below see its result.
        final SynchronizationConfigurator synchronizationConfigurator = strategy.find(createForm.getEntityType(), SynchronizationConfigurator.class);
        synchronizationConfigurator.configure(newSync, settingsForm, columnMappings, syncObject, tableRotationGroup, changesDetectorFeatures);
        // Runs after configure and can override even an explicit true from the form. For a table,
        // the flag is forced to false when CheckRecordsMatchingQueryPolicy.shouldDisable returns
        // true for recordsCanBeUpdated and the table's user query, which is null when no filter is
        // attached.
        if (newSync.isCheckRecordsMatchingQuery() && newSync.getSnowObject() instanceof SnowTableEntity) {
            final UserQueryEntity filter = newSync.getSnowObject().getUserQueryEntity();
            if (CheckRecordsMatchingQueryPolicy.shouldDisable(
                    recordsCanBeUpdated,
                    (filter != null) ? filter.getUserQuery() : null)) {
                syncLogger.log(logger, "Disabling checkRecordsMatchingQuery: table '" + snowObjectEntity.getName() + "' has no sys_updated_on column, is write-once or the incremental column is sys_created_on.");
                newSync.setCheckRecordsMatchingQuery(false);
            }
        }
        // Persist comes before scheduler setup and auditing, so those two steps run only for a
        // sync that has been saved; if persist throws, neither runs.
        Long id = syncDao.persist(newSync);
        syncLogger.log(logger, "Synchronization created", id);
        schedulerService.configureScheduler(newSync, schedulersForm);
        auditService.auditEvent(new SyncCreatedEvent(newSync));
        return id;
    }
}
