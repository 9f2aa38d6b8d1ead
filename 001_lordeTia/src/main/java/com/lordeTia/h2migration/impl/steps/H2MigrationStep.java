/*
 * Single-method contract for one unit of the H2 migration.
 */
package com.lordeTia.h2migration.impl.steps;

public interface H2MigrationStep {

    void migrate();
}
