package com.lordeTia.h2migration;

import com.lordeTia.system.installation.InstallationId;

import java.io.File;

/**
 * Interface provides access to properties which are used for migration of data from an H2 database.
 */
public interface InputParams {

    /**
     * Returns the part of the H2 JDBC connection url that follows {@code "jdbc:h2:"}.
     *
     * @return path part of the jdbc url to connect to the H2 database
     */
    String getH2JdbcUrlPath();

    /**
     * Must exist, or creating the migration context fails with H2MigrationException.
     */
    File getH2DatabaseFile();

    /**
     * Used to decrypt passwords stored in H2. A different file makes the password precondition
     * fail.
     */
    InstallationId getInstallationId();

}
