/*
 * Tells a file writer whether a row batch upserts or deletes.
 */
package com.lordeTia.service.mirror.migration;

public enum MigrationAction {
    UPSERT,
    DELETE
}
