/*
 * After the wizard has finished, walks every mirror db entity: a missing endpoint type becomes
 * DATABASE, and the type becomes FILE_SYSTEM when that entity's own 'mirror.db.type' property
 * names a non-database type. During the loop it records whether any entity ends up as DATABASE and
 * collects the existing names. If none does, it creates a new DATABASE mirror db through
 * MirrorDbService under a name not yet taken, fills a DynamicDatabaseProperties for it with
 * embedded database settings, and stores those as user-defined properties. Type changes are made
 * on the loaded entities inside the @Transactional ensure method, with no explicit save call.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.embedded.EmbeddedDatabaseProperties;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.service.mirrordb.MirrorDbService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets the endpoint type of every mirror db:
 *
 * 1) type is not set
 * -> DATABASE
 *
 * 2) mirror.db.type is defined with a value that is not a database
 * -> FILE_SYSTEM
 *
 * If no mirror db is a database afterwards, an embedded database is created.
 *
 * This is done in a transaction so the database stays in a consistent state.
 */
public class MirrorDbTypeBackwardsCompatibility implements BackwardsCompatibility {

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.mirrorDbTypeBackwardsCompatibility.finished";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigService configService;
    private final MirrorDbDao mirrorDbDao;
    private final MirrorDbService mirrorDbService;
    private final EmbeddedDatabaseProperties embeddedDatabaseProperties;
    private final MessageSourceAccessor messageSourceAccessor;

    public MirrorDbTypeBackwardsCompatibility(ConfigService configService, MirrorDbDao mirrorDbDao,
                                              MirrorDbService mirrorDbService,
                                              EmbeddedDatabaseProperties embeddedDatabaseProperties,
                                              MessageSourceAccessor messageSourceAccessor) {
        this.configService = configService;
        this.mirrorDbDao = mirrorDbDao;
        this.mirrorDbService = mirrorDbService;
        this.embeddedDatabaseProperties = embeddedDatabaseProperties;
        this.messageSourceAccessor = messageSourceAccessor;
    }

    @Override
    @Transactional
    public void ensure() {

        // Foreach mirror db:
        //  - if type is not set then mirrorDbEntity.setType(EndpointType.DATABASE)
        //  - if 'mirror.db.type' is declared and it is not a database
        //      then set mirrorDbEntity.setType(EndpointType.FILE_SYSTEM);

        // Check if there is DATABASE, otherwise create an embedded database

        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not necessary to run - wizard has not been finished yet.");
            return;
        }

        logger.info("Started.");
        // This becomes true once any entity ends the loop with type DATABASE, and it decides
        // whether an embedded database is created afterwards.
        boolean hasDatabase = false;

        // Holds the names of the existing mirror dbs so that getNewEmbeddedDbName can avoid a
        // clash; null names are not added.
        Set<String> aliases = new HashSet<>();

        List<MirrorDbEntity> mirrorDbEntities = mirrorDbDao.loadAll();

        for (MirrorDbEntity mirrorDbEntity : mirrorDbEntities) {

            // The missing type is filled in first, so an entity without a 'mirror.db.type'
            // property still counts as DATABASE below.
            if (mirrorDbEntity.getType() == null) {
                mirrorDbEntity.setType(EndpointType.DATABASE);
            }

            // Each entity gets its own DynamicDatabaseProperties, built from its id and default
            // flag, and only the 'mirror.db.type' key is loaded into it.
            DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), mirrorDbEntity.getIsDefaultDatabase());
            dynamicDatabaseProperties.loadPropertiesByKeys(List.of("mirror.db.type"), configService);

            // With the empty default, a missing property skips the check below, and the null test
            // also covers a null return.
            String mirrorDbType = dynamicDatabaseProperties.getProperty("mirror.db.type", "");

            if (mirrorDbType != null && !mirrorDbType.isEmpty()) {
                // A non-database type overrides whatever type the entity had, including a DATABASE
                // type that was stored or just defaulted above.
                if (!DatabaseType.isDatabase(DatabaseType.getByCode(mirrorDbType))) {
                    mirrorDbEntity.setType(EndpointType.FILE_SYSTEM);
                }
            }

            if (mirrorDbEntity.getType() == EndpointType.DATABASE) {
                hasDatabase = true;
            }

            if (mirrorDbEntity.getName() != null) {
                aliases.add(mirrorDbEntity.getName());
            }
        }


        // Create an embedded database with its properties when there is no database
        if (!hasDatabase) {

            // The new entity's id keys its properties, which are built with the default flag set
            // to false.
            MirrorDbEntity mirrorDbEntity = mirrorDbService.create(getNewEmbeddedDbName(aliases), EndpointType.DATABASE);
            DynamicDatabaseProperties dynamicDatabaseProperties = new DynamicDatabaseProperties(mirrorDbEntity.getId(), false);
            // setup fills the properties object, and createOrUpdatePropertiesUserDefined then
            // stores all of its entries in one call.
            embeddedDatabaseProperties.setup(dynamicDatabaseProperties);

            configService.createOrUpdatePropertiesUserDefined(dynamicDatabaseProperties.getProperties());
        }

        logger.info("Finished.");
    }

    /**
     * Starts from the localized 'application.database.h2.name' message, falling back to 'H2 Fake
     * Database', and appends an increasing counter to that template until the name is free.
     * Example: if aliases holds 'H2 Fake Database' and 'H2 Fake Database (1)', both are tried and
     * rejected, and 'H2 Fake Database (2)' is returned.
     */
    public String getNewEmbeddedDbName(Set<String> aliases) {

        String nameTemplate = messageSourceAccessor.getMessage("application.database.h2.name", "H2 Fake Database");

        String name = nameTemplate;
        int i = 1;
        while (aliases.contains(name)) {
            name = nameTemplate + " (" + i + ")";
            i++;
        }

        return name;
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
