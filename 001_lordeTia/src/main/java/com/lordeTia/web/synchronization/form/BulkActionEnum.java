/*
 * Actions that can be applied to several synchronizations at once, each tied to a message key and
 * to one BulkActionGroupEnum. Both findByGroup methods scan all constants in declaration order and
 * return the matches as a new list. The second method also requires a true entry in a permission
 * map.
 */
package com.lordeTia.web.synchronization.form;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Synchronizations bulk actions
 *
 */
public enum BulkActionEnum {

    CLEAN_AND_SYNCHRONIZE("application.synchronizationDetail.deleteAndSynchronize", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    CLEAN_AND_ARCHIVE("application.synchronizationDetail.cleanAndSynchronize", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    FULL_BACKUP("application.synchronizationDetail.fullBackup", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    DIFFERENTIAL_SYNCHRONIZATION("application.synchronizationDetail.differentialSynchronization", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    SYNC_FROM("application.synchronizationDetail.syncFrom", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    SYNC_DISPLAY_VALUES("application.synchronizationDetail.syncDisplayValues", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    CONSISTENCY_CHECK("application.synchronizationDetail.consistencyCheck", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    RESUME("application.synchronizationDetail.resumeLastSync", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    STOP("application.synchronizationDetail.stopSynchronization", BulkActionGroupEnum.RUN_SYNCHRONIZATION),

    EDIT_SCHEDULER("application.listSynchronizations.configureScheduler", BulkActionGroupEnum.MANAGE_SYNCHRONIZATION),

    ACTIVATE("application.synchronizationDetail.activateSynchronization", BulkActionGroupEnum.MANAGE_SYNCHRONIZATION),

    DEACTIVATE("application.synchronizationDetail.deactivateSynchronization", BulkActionGroupEnum.MANAGE_SYNCHRONIZATION),

    DELETE("application.synchronizationDetail.deleteSynchronization", BulkActionGroupEnum.MANAGE_SYNCHRONIZATION),

    EXPORT("application.synchronizationDetail.exportSynchronizations", BulkActionGroupEnum.MANAGE_SYNCHRONIZATION);

    /**
     * Holds a message key, not the constant name, unlike getCode in the filter enums.
     */
    private final String code;
    private final BulkActionGroupEnum group;

    BulkActionEnum(String code, BulkActionGroupEnum group) {
        this.code = code;
        this.group = group;
    }

    public String getCode() {
        return code;
    }

    /**
     * For example, MANAGE_SYNCHRONIZATION yields [EDIT_SCHEDULER, ACTIVATE, DEACTIVATE, DELETE,
     * EXPORT], and a null group yields an empty list because every constant has a group.
     */
    public static List<BulkActionEnum> findByGroup(BulkActionGroupEnum group) {
        List<BulkActionEnum> actions = new LinkedList<>();
        for(BulkActionEnum action : values()) {
            if(action.group == group) {
                actions.add(action);
            }
        }
        return actions;
    }

    public static List<BulkActionEnum> findByGroup(BulkActionGroupEnum group, Map<BulkActionEnum, Boolean> permissions) {
        List<BulkActionEnum> actions = new LinkedList<>();
        for(BulkActionEnum action : values()) {
            // An action missing from the map is left out, as is one mapped to false, so the map
            // works as an allow-list; for example, {STOP=true, RESUME=false} with
            // RUN_SYNCHRONIZATION gives [STOP].
            if(action.group == group && permissions.containsKey(action) && permissions.get(action)) {
                actions.add(action);
            }
        }
        return actions;
    }

}
