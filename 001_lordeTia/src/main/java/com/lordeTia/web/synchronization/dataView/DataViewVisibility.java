/*
 * Decides whether the data view is shown for a mirror database.
 */
package com.lordeTia.web.synchronization.dataView;

import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Component;

@Component
public class DataViewVisibility {

    private final PropertiesAccessor propertiesAccessor;
    private final MirrorDatabases mirrorDatabases;

    public DataViewVisibility(PropertiesAccessor propertiesAccessor, MirrorDatabases mirrorDatabases) {
        this.propertiesAccessor = propertiesAccessor;
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * True only when the lordeTia.viewData.enabled property is true (unset counts as false) and
     * the mirror's replication config uses a database. While the feature is off, short-circuiting
     * skips the mirror lookup.
     */
    public boolean visible(Long mirrorDbId) {
        return propertiesAccessor.getProperty("lordeTia.viewData.enabled", Boolean.class, false)
            && mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesDatabase();
    }

}
