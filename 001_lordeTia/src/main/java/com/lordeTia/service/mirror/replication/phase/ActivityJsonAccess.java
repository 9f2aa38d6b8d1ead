package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.DataStorageEntity;

/**
 * Methods for getting and saving the activity state.
 */
public interface ActivityJsonAccess {

    /**
     * Init method before the activity starts.
     */
    void init(Long activityLogId, Long dataStorageId);

    /**
     * Close method after the activity ends.
     */
    void close(Long activityLogId, Long dataStorageId);

    /**
     * Stores the activity data.
     *
     * @param activityLogId
     *         id of the activity
     * @param dataStorageId
     *         id of the {@link com.lordeTia.domain.activity.DataStorageEntity} to store
     * @param json
     *         string containing JSON data to store
     */
    void storeState(final Long activityLogId, final Long dataStorageId, final String json);

    /**
     * Stores the activity data.
     *
     * @param activityLogId
     *         id of the activity
     * @param dataStorageEntity
     *         The {@link com.lordeTia.domain.activity.DataStorageEntity} to store.
     * @param json
     *         string containing JSON data to store
     */
    void storeState(Long activityLogId, DataStorageEntity dataStorageEntity, String json);

    /**
     * Loads the activity state.
     *
     * @param activityLogId
     *         id of the activity
     * @param dataStorageId
     *         id of the {@link com.lordeTia.domain.activity.DataStorageEntity} to load
     * @return string with the JSON data
     */
    String loadState(final Long activityLogId, final Long dataStorageId);

    /**
     * Loads the activity state.
     *
     * @param activityLog
     *         The {@link com.lordeTia.domain.activity.ActivityLogEntity} containing the activity data.
     * @return string with the JSON data or null if the data were not found
     */
    String loadState(final ActivityLogEntity activityLog);

    /**
     * Loads the activity state.
     *
     * @param activityLogId
     *         id of the activity
     * @param dataStorageEntity
     *         The {@link com.lordeTia.domain.activity.DataStorageEntity} containing the activity data.
     * @return string with the JSON data or null if the data were not found
     */
    String loadState(final Long activityLogId, final DataStorageEntity dataStorageEntity);

}
