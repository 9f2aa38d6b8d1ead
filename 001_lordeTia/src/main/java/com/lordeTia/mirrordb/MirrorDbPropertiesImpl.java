/*
 * Reads the mirror database type and JDBC URL once at construction. When a key suffix is given, it
 * selects a per-suffix variant of the keys.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.system.properties.PropertiesAccessor;

public class MirrorDbPropertiesImpl implements MirrorDbProperties {

    private final DatabaseType databaseType;
    private final String jdbcUrl;

    public MirrorDbPropertiesImpl(PropertiesAccessor propertiesAccessor, String propertyKeySuffix) {
        databaseType = DatabaseType.getByCode(propertiesAccessor.getProperty(key("mirror.db.type", propertyKeySuffix)));
        jdbcUrl = propertiesAccessor.getProperty(key("mirror.jdbc.url", propertyKeySuffix));
    }

    @Override public DatabaseType getDatabaseType() {
        return databaseType;
    }

    @Override public String getJdbcUrl() {
        return jdbcUrl;
    }

    private String key(String key, Object suffix) {
        // A null or empty suffix yields the base key unchanged. A suffix "x" turns
        // "mirror.db.type" into "mirror.db.type.x".
        return (suffix != null && !"".equals(suffix) ? key + "." + suffix : key);
    }

}
