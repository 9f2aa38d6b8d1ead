package com.lordeTia.service.mirror.replication.impl.restore;

/**
 * Resume state travels as a string. Storing is keyed by data storage ID, while loading is keyed by
 * activity log ID.
 */
public interface ResumeService {

    /**
     * Stores serialized resume state into its data storage.
     *
     * @param dataStorageId ID of the data storage to update
     * @param serializedData serialized resume state
     */
    void storeState(final Long dataStorageId, final String serializedData);

    /**
     * Loads serialized resume state from persistent storage.
     * @param activityLogId ID of the activity log the resume data belongs to
     * @return resume info data
     */
    String loadState(final Long activityLogId);
}
