/*
 * Holds default connection settings in maps supplied through setters and returns them unchanged;
 * the set of available database types depends only on the licence type passed in.
 */
package com.lordeTia.database;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;

import java.util.Map;

public class DatabaseInfoProviderImpl implements DatabaseInfoProvider {

    /**
     * Every map stays null until its setter is called, and getters then return that same map
     * object, so callers see later changes made to it.
     */
    private Map<DatabaseDriver,String> driverClasses;
    private Map<DatabaseType,String> defaultPorts;
    private Map<DatabaseType,String> defaultSchemas;
    private Map<DatabaseType,String> defaultInstances;
    private Map<DatabaseType,String> defaultServices;
    private Map<DatabaseType,String> defaultPrivateKeyPaths;

    @Override
    public Map<DatabaseDriver, String> getDriverClasses() {
        return driverClasses;
    }

    public void setDriverClasses(Map<DatabaseDriver, String> driverClasses) {
        this.driverClasses = driverClasses;
    }

    @Override
    public Map<DatabaseType, String> getDefaultPorts() {
        return defaultPorts;
    }

    public void setDefaultPorts(Map<DatabaseType, String> defaultPorts) {
        this.defaultPorts = defaultPorts;
    }

    @Override
    public Map<DatabaseType, String> getDefaultSchemas() {
        return defaultSchemas;
    }

    public void setDefaultSchemas(Map<DatabaseType, String> defaultSchemas) {
        this.defaultSchemas = defaultSchemas;
    }

    @Override
    public Map<DatabaseType, String> getDefaultInstances() {
        return defaultInstances;
    }

    public void setDefaultInstances(Map<DatabaseType, String> defaultInstances) {
        this.defaultInstances = defaultInstances;
    }

    @Override
    public Map<DatabaseType, String> getDefaultServices() {
        return defaultServices;
    }

    public void setDefaultServices(Map<DatabaseType, String> defaultServices) {
        this.defaultServices = defaultServices;
    }

    @Override
    public ImmutableSet<DatabaseType> getAvailableDatabases(LicenseType licenseType) {
        // Only LITE and LITE_V6 are limited to the lite types; any other licence type, null
        // included, gets all types.
        if (licenseType == LicenseType.LITE || licenseType == LicenseType.LITE_V6) {
            return DatabaseType.getLiteTypes();
        }else {
            return DatabaseType.getAllTypes();
        }
    }

    @Override
    public Map<DatabaseType, String> getDefaultPrivateKeyPaths() {
        return defaultPrivateKeyPaths;
    }

    public void setDefaultPrivateKeyPaths(Map<DatabaseType, String> defaultPrivateKeyPaths) {
        this.defaultPrivateKeyPaths = defaultPrivateKeyPaths;
    }
}
