/*
 * Applies a synchronization settings form to a SynchronizationEntity for one snow object type,
 * which each subclass names through getSupportedType. The public configure first copies general
 * settings, endpoints, tags, rotation and mirror tables onto the entity. It then delegates column
 * setup to the snow object configurator, copies option values and runs the sync options
 * configurator. Finally it validates the result and throws when the check fails. The type-specific
 * configurators are resolved once in postConstruct, so configure must not run before bean
 * initialisation; subclasses add per-type fields through fillObjectSpecificFields.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.UserQueryEntity;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.CheckUpdates;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.initializing.ConfigurationChecker;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SyncOptionsService;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.MirrorTablesConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.RotationGroupAndSchedulesConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SnowObjectConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.configurator.SyncOptionsConfigurator;
import com.lordeTia.service.synchronization.settings.configurator.SynchronizationConfigurator;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Configurator for all snow object types
 */
@Component
public abstract class AbstractSynchronizationConfigurator implements SynchronizationConfigurator {

    @Autowired
    private Strategy strategy;

    @Autowired
    private MirrorTablesConfigurator mirrorTablesConfigurator;

    @Autowired
    private RotationGroupAndSchedulesConfigurator rotationGroupAndSchedulesConfigurator;

    @Autowired
    private SyncOptionsService syncOptionsService;

    /**
     * Set in postConstruct rather than injected, because the right instance depends on the
     * subclass's getSupportedType.
     */
    private SyncOptionsConfigurator syncOptionsConfigurator;

    private SnowObjectConfigurator snowObjectConfigurator;

    @Autowired
    private MirrorDbService mirrorDbService;

    @Autowired
    private TagService tagService;

    @Autowired
    private ConfigurationChecker configurationChecker;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Configures whole synchronization
     *
     * @param sync     SynchronizationEntity
     * @param settings SynchronizationSettingsForm with data
     */
    @Override
    public void configure(SynchronizationEntity sync, SynchronizationSettingsForm settings,
                          ColumnMappings columnMappings, AbstractSncObject sncObject,
                          Optional<TableRotationGroup> tableRotationGroup, ChangesDetectorFeatures changesDetectorFeatures) {

        // Runs first, so the later steps that read from sync (getAutoSchemaUpdateConfig,
        // SyncInfo.from, the options configurator, the checker) see the entity already filled from
        // the form.
        configure(sync, settings, sncObject, tableRotationGroup);

        AutoSchemaUpdateConfig autoSchemaUpdateConfig = syncOptionsService.getAutoSchemaUpdateConfig(sync);

        // Passes the form's chosen and excluded identifiers, the inherited-columns flag, the
        // reference field type, the mirror DB priority id and a SyncInfo built from the entity.
        snowObjectConfigurator.configure(sync.getSnowObject(), settings.getToSynchronize(), settings.getToExclude(), columnMappings,
                sncObject, autoSchemaUpdateConfig, settings.isIncludeInheritedColumns(), settings.getReferenceFieldType(), changesDetectorFeatures, sync.getMirrorDbPriorityId(), SyncInfo.from(sync));

        // Without an options form, these fields keep whatever values the entity already had.
        if (settings.getOptionsForm() != null) {
            // Enum valueOf throws IllegalArgumentException for an unknown name, and
            // NullPointerException if the lookup yields null.
            sync.setDbCheckUpdates(CheckUpdates.valueOf(settings.getOptionsForm().findValueByKey("dbCheckUpdates")));
            sync.setDiffCheckUpdates(CheckUpdates.valueOf(settings.getOptionsForm().findValueByKey("diffCheckUpdates")));
            sync.setCleanAndSyncToTmpTable((UseTmpTablesOptions.INSTANCE).deserialize(settings.getOptionsForm().findValueByKey("cleanAndSyncToTmpTable")));
            sync.setConsistencyCheckAllowed(Option.parse(settings.getConsistencyCheckAllowed()));
            sync.setCheckRecordsMatchingQuery(settings.getCheckRecordsMatchingQuery());
            sync.setIncrementalColumn(settings.getIncrementalColumn());
        }
        // The mirror type is looked up from the file-system endpoint id only; a null id gives an
        // empty Optional.
        SyncOptionsConfigurator.ConfigurationContext ctx = new SyncOptionsConfigurator.ConfigurationContext(getMirrorDbType(settings.getMirrorFsId()));
        // Runs even when the options form is null, which is passed on as is.
        syncOptionsConfigurator.configure(sync, settings.getOptionsForm(), ctx);

        // Validation comes last, after every field has been set; on failure the exception message
        // carries the reported issues.
        ConfigurationChecker.CheckResult checkResult = configurationChecker.check(sync);
        if (!checkResult.successful()) {
            throw new LordeTiaException("Invalid configuration. " + checkResult.issues());
        }
    }

    private void configure(SynchronizationEntity sync, SynchronizationSettingsForm settings, AbstractSncObject sncObject,
                           Optional<TableRotationGroup> tableRotationGroup) {
        Assert.notNull(sync, "SynchronizationEntity must not be null");
        Assert.notNull(settings, "SynchronizationSettingsForm must not be null");
        // At least one endpoint id must be present; Spring's Assert throws
        // IllegalArgumentException otherwise.
        Assert.isTrue(settings.getMirrorDbId() != null || settings.getMirrorFsId() != null, "Some database connection must be provided");

        sync.setName(settings.getSynchronizationName());
        sync.setMirrorTableName(settings.getMirrorTableName());
        // A missing delete type defaults to NONE, and below a missing auto schema update defaults
        // to DISABLED.
        sync.setDeleteType(settings.getDeleteType() != null ? settings.getDeleteType() : DeleteType.NONE);
        sync.setIncludeInheritedColumns(settings.isIncludeInheritedColumns());
        sync.setAutoSchemaUpdate(settings.getAutoSchemaUpdate() != null ? settings.getAutoSchemaUpdate() : AutoSchemaUpdate.DISABLED);
        sync.setReferenceFieldType(settings.getReferenceFieldType());
        sync.setEnabled(settings.isEnabled());
        // Rotation is taken from the form only for an entity without an id; existing
        // synchronizations keep their rotation.
        if (sync.getEntityId() == null) {
            sync.setRotation(settings.getRotation());
        }
        // A DATABASE endpoint becomes the mirror DB and clears the file-system slot; any other
        // type is stored as mirror FS and clears the DB. If the lookup returns null, nothing
        // changes.
        if (settings.getMirrorDbId() != null) {
            MirrorDbEntity mirrorDb = mirrorDbService.findById(settings.getMirrorDbId());
            if (mirrorDb != null && mirrorDb.getType() == EndpointType.DATABASE) {
                sync.setMirrorDb(mirrorDb);
                sync.setMirrorFs(null);
            } else if (mirrorDb != null) {
                sync.setMirrorDb(null);
                sync.setMirrorFs(mirrorDb);
            }
        }
        // Runs after the block above, so an explicit file-system id replaces any mirror FS set
        // there, even with null when the lookup finds nothing.
        if (settings.getMirrorFsId() != null) {
            sync.setMirrorFs(mirrorDbService.findById(settings.getMirrorFsId()));
        }
        sync.setTags(tagService.getOrCreateTags(settings.getTags()));

        // Rotation, schedules and mirror tables are configured before the subclass hook, so
        // subclasses can override values set here, as the backup configurators do with the delete
        // type.
        rotationGroupAndSchedulesConfigurator.configure(sync, tableRotationGroup);

        mirrorTablesConfigurator.configure(sync);
        fillObjectSpecificFields(sync, settings);
        // Replaces the snow object's user query with a new one built from the form's raw encoded
        // query.
        sync.getSnowObject().setUserQueryEntity(new UserQueryEntity(settings.getRawSncEncodedQuery()));
    }

    /**
     * Default hook does nothing; subclasses override it to set fields specific to their object
     * type.
     */
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        return;
    }

    /**
     * Returns the snow object type this configurator supports
     * @return SnowEntityDefinitionType
     */
    protected abstract SnowEntityDefinitionType getSupportedType();

    /**
     * Matches only when the requested type is the same enum constant this subclass returns from
     * getSupportedType.
     */
    @Override
    public boolean supports(Object type) {
        return getSupportedType() == type;
    }

    @PostConstruct
    public void postConstruct() {
        // Both lookups use the subclass's type as the key, so each subclass gets configurators for
        // its own object type.
        snowObjectConfigurator = strategy.find(getSupportedType(), SnowObjectConfigurator.class);
        syncOptionsConfigurator = strategy.find(getSupportedType(), SyncOptionsConfigurator.class);
    }

    /**
     * Maps the id to its mirror database wrapper, then to its info and database type; any step
     * yielding null makes the result empty.
     */
    private Optional<DatabaseType> getMirrorDbType(Long mirrorDbId) {
        return Optional.ofNullable(mirrorDbId)
                .map(it -> mirrorDatabases.findByMirrorDbId(it))
                .map(MirrorDatabaseWrapper::info)
                .map(MirrorDbInfo::type);
    }

}
