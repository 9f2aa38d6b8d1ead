/*
 * Migration phases, stored in the activity log view's migrationStatus attribute.
 */
package com.lordeTia.domain.activity;

public enum MigrationStatus {
	GET_METADATA,
	GET_COUNTS,
	GET_KEY,
	GET_KEYS_FOR_DIFF,
	MIGRATE_RECORD,
	GET_ALL_UPDATED,
	DELETE_STRATEGY,
	MIGRATE_ATTACHMENT,
    CONSISTENCY_CHECK,
    COPY_TMP_TO_TARGET,
    FINALIZATION
}
