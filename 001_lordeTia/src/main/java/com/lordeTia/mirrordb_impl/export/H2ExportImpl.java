/*
 * Dumps every H2 mirror database to SQL, but only while the debug property is true. It asks
 * MirrorDatabases for all mirror infos, keeps the H2 ones and calls dump on each one's service.
 */
package com.lordeTia.mirrordb_impl.export;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class H2ExportImpl implements H2Export {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final PropertiesAccessor propertiesAccessor;

    private final MirrorDatabases mirrorDatabases;

    public H2ExportImpl(final PropertiesAccessor propertiesAccessor, final MirrorDatabases mirrorDatabases) {
        this.propertiesAccessor = propertiesAccessor;
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void export() {
        // The default is false, so an unset property skips the export. The flag is read on every
        // call, so a later property change takes effect on the next call.
        if (!propertiesAccessor.getBooleanProperty(PROPERTY_NAME, false)) {
            return;
        }

        mirrorDatabases
                .getAllMirrorDbInfos()
                .stream()
                .filter(it -> it.type() == DatabaseType.H2)
                .forEach(mirrorDbInfo -> {
                    // The wrapper is looked up by id for each info. The dumps run one after
                    // another in list order.
                    final MirrorDatabaseWrapper databaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbInfo.id());
                    logger.info("Exporting H2 database to SQL. Id: {}, alias: {}", mirrorDbInfo.id(), mirrorDbInfo.alias());
                    final MirrorDatabaseService mirrorDatabaseService = databaseWrapper.getMirrorDatabaseService();
                    mirrorDatabaseService.dump();
                });
    }
}
