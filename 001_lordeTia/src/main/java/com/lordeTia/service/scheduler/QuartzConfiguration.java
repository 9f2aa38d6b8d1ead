/*
 * Builds Quartz setting values from application properties. The driver delegate class comes from a
 * required property whose key embeds the database driver's string form; a value under one legacy
 * package prefix is remapped. The clustering flag and the acquire-triggers-within-lock flag are
 * both "true" unless config.db.type matches H2. Batch trigger acquisition is fixed at one trigger.
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.system.properties.PropertiesAccessor;

public class QuartzConfiguration {
    private final DatabaseDriver databaseDriver;
    private final PropertiesAccessor propertiesAccessor;

    public QuartzConfiguration(DatabaseDriver databaseDriver,PropertiesAccessor propertiesAccessor) {
        this.databaseDriver = databaseDriver;
        this.propertiesAccessor = propertiesAccessor;
    }

    public String getDriverDelegateClass() {
        // The key is "config." + databaseDriver + ".quartz.driverDelegateClass", so a property
        // must exist for each driver in use.
        String delegateClass = propertiesAccessor.getRequiredProperty("config." + this.databaseDriver +
                ".quartz" +
                ".driverDelegateClass");
        // A value under com.aspectworks.quartz maps to the same suffix under
        // com.lordeTia.quartz, e.g. com.aspectworks.quartz.X becomes com.lordeTia.quartz.X.
        if (delegateClass.startsWith("com.aspectworks.quartz")) {
            delegateClass = "com.lordeTia.quartz" + delegateClass.substring("com.aspectworks.quartz".length());
        }
        return delegateClass;
    }
    public String isClusteredForClusteredSchedulers() {
        // Gives the string "false" only when config.db.type matches H2, and "true" otherwise, so
        // Quartz gets a ready property value.
        return Boolean.toString(!DatabaseType.H2.matches(propertiesAccessor.getProperty("config.db.type")));
    }

    public String acquireTriggersWithinLockForClusteredSchedulers() {
        // Uses the same H2 test as isClusteredForClusteredSchedulers, so the two flags are always
        // equal.
        return Boolean.toString(!DatabaseType.H2.matches(propertiesAccessor.getProperty("config.db.type")));
    }
    public String batchTriggerAcquisitionMaxCountForClusteredSchedulers() {
        // Always "1": at most one trigger is acquired per batch.
        return Integer.toString(1);
    }
}
