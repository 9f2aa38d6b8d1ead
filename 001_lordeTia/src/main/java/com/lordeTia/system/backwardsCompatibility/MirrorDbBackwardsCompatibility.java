package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Creates the default 'Mirror Database' entity (named after the configured 'mirror.db.type')
 * if it does not exist yet and assigns it to every synchronization that has no mirror database.
 * This is done in a transaction so the database stays in a consistent state.
 */
@Component("mirrorDbBackwardsCompatibility")
public class MirrorDbBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigService configService;
    private final MirrorDbDao mirrorDbDao;
    private final SynchronizationDao synchronizationDao;
    private final MessageSourceAccessor messageSourceAccessor;

    public MirrorDbBackwardsCompatibility(ConfigService configService, MirrorDbDao mirrorDbDao, SynchronizationDao synchronizationDao, MessageSourceAccessor messageSourceAccessor) {
        this.configService = configService;
        this.mirrorDbDao = mirrorDbDao;
        this.synchronizationDao = synchronizationDao;
        this.messageSourceAccessor = messageSourceAccessor;
    }

    @Override
    @Transactional
    public void ensure() {

        // No default mirror db is created before the wizard has finished.
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not necessary to run - wizard has not been finished yet.");
            return;
        }

        // read name of default db
        // create mirror db
        // read all synchronizations and assign default mirror db to synchronization.mirrorDb null fields
        // commit

        logger.info("Started.");

        // Read mirror db name from config
        String mirrorDbName = getMirrorDbName();

        // Create default mirror db
        createDefaultDatabaseIfNotExists(mirrorDbName);

        // Read all synchronizations
        List<SynchronizationEntity> synchronizationEntityList = synchronizationDao.loadAll();

        // Read default mirror db
        MirrorDbEntity defaultMirrorDb = mirrorDbDao.findDefault();

        // Assign default mirror db to each synchronization without a mirror db
        synchronizationEntityList.forEach(synchronizationEntity -> {
            // defaultMirrorDb is read after the create step, so it is the existing default if
            // there was one, otherwise the newly persisted entity. Only null mirror dbs are
            // replaced. No explicit save is called, so the change is written through the enclosing
            // transaction.
            if (synchronizationEntity.getMirrorDb() == null) {
                synchronizationEntity.setMirrorDb(defaultMirrorDb);
            }
        });

        logger.info("Finished.");
    }

    /**
     * Returns null when 'mirror.db.type' is missing or empty, "" when the type has no
     * FormDatabaseType, and otherwise the localized label. A null or "" result becomes the default
     * entity's name.
     */
    private String getMirrorDbName() {

        ConfigEntity config = configService.findPropertyByKey("mirror.db.type");

        if (config == null || !StringUtils.hasLength(config.getValue())) {
            logger.warn("Failed to find property '{}'", "mirror.db.type");
            return null;
        }

        DatabaseType databaseType = DatabaseType.getByCode(config.getValue());
        FormDatabaseType formDatabaseType = FormDatabaseType.fromDatabaseType(databaseType, false);

        // A type without a form type gives an empty name, not null.
        return formDatabaseType == null ? "" : messageSourceAccessor.getMessage(formDatabaseType.getLabelKey());
    }

    /**
     * Called from ensure() on this, so with Spring's proxy-based transactions it runs inside
     * ensure()'s transaction rather than its own.
     */
    @Transactional
    public void createDefaultDatabaseIfNotExists(String mirrorDbName) {

        // Do not create if there is already a default database
        if (mirrorDbDao.findDefault() != null) {
            // An existing default wins and mirrorDbName is ignored, so running again never creates
            // a second default.
            return;
        }

        // Create default database
        MirrorDbEntity defaultDatabase = new MirrorDbEntity();

        defaultDatabase.setIsDefaultDatabase(true);
        defaultDatabase.setName(mirrorDbName);
        defaultDatabase.setType(EndpointType.DATABASE);

        mirrorDbDao.persist(defaultDatabase);
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.mirrorDb.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
