/*
 * Describes the default connection values known per database type, the driver class name per
 * driver constant, and which database types a licence type may use.
 */
package com.lordeTia.database;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.licenseManager.api.LicenseType;

import java.util.Map;

public interface DatabaseInfoProvider {
    Map<DatabaseDriver,String> getDriverClasses();
    Map<DatabaseType,String> getDefaultPorts();
    Map<DatabaseType,String> getDefaultServices();
    Map<DatabaseType,String> getDefaultSchemas();
    Map<DatabaseType,String> getDefaultInstances();
    ImmutableSet<DatabaseType> getAvailableDatabases(LicenseType licenseType);
    Map<DatabaseType,String> getDefaultPrivateKeyPaths();
}
