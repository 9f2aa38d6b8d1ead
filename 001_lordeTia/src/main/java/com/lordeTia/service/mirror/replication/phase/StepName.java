/*
 * Gives each step a fixed numeric id, which the compact serialized form uses, and a display name
 * that defaults to the constant's own name. idMap builds the id-to-constant table that
 * StepExecutionDeserializer uses.
 */
package com.lordeTia.service.mirror.replication.phase;

import java.util.HashMap;
import java.util.Map;

public enum StepName {
    INIT_ACTIVITY_LOG(1),
    INIT_START_DATE(2),
    INIT(3),
    META_DATA_RETRIEVAL(4),
    LOGGER(5),
    SCHEMA_UPDATE(6),
    SCHEMA_UPDATE_NOTIFICATION(7),
    POST_INIT(8),

    COUNT(9),
    COUNT_MAX_DATE_LOGGING(10),
    INIT_DRY_RUN(11),
    PREPARE_ATTACHMENT_DIR(12),
    CREATE_OR_ALTER_TABLE(13),
    CREATE_BACKUP_FILE(14),

    REPLICATION_INIT(15, "INIT"),
    UPSERT(16),
    ZIP_BACKUP_ATTACHMENTS(17),
    FINALIZE_CLEAN_AND_SYNC_TO_TMP(18),
    FINALIZE_UPSERT_TO_TMP(19),

    RESUME(20),
    DELETE(21),
    DELETE_FINALIZE_UPSERT_TO_TMP(22, "FINALIZE_UPSERT_TO_TMP"),
    CONSISTENCY_CHECK(23),
    RESUME_STATE(24),

    DRY_RUN_PERSIST_FILES(25),
    TABLE_SIZE_CHECK(26),
    ATTACHMENT_FINALIZATION(27),
    BACKUP_FINALIZATION(28),
    STATS(29),

    FINALIZATION(30),
    CLEAN_AND_SYNC(31),

    META_DATA_NON_UPDATABLE_CHANGE(32);

    /**
     * These ids are stored in serialized step executions, so existing ids must not change or be
     * reused.
     */
    private final int id;
    private final String stepName;

    StepName(int id) {
        this(id, null);
    }


    /**
     * A null or empty stepName falls back to name(). REPLICATION_INIT and
     * DELETE_FINALIZE_UPSERT_TO_TMP share display names with INIT and FINALIZE_UPSERT_TO_TMP, so
     * only the id is unique.
     */
    StepName(int id, String stepName) {
        this.id = id;
        this.stepName = (stepName == null || stepName.isEmpty()) ? name() : stepName;
    }

    public int getId() {
        return id;
    }

    public static Map<Integer, StepName> idMap() {
        Map<Integer, StepName> map = new HashMap<>();

        for (StepName phaseName : StepName.values()) {
            map.put(phaseName.id, phaseName);
        }

        return map;
    }

    public String getStepName() {
        return stepName;
    }
}
