package com.lordeTia.h2migration;

/**
 * Interface provides functionality for migration of data from an H2 database.
 */
public interface H2Migration {

    /**
     * Performs migration of data from an H2 database.
     */
    void migrate();
}
