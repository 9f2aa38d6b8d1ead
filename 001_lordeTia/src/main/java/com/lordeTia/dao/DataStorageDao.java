/*
 * Declares access to stored activity and resume data by activity log id, an update of stored text,
 * and a batch delete by synchronization id whose read and delete batches run inside
 * caller-supplied wrappers.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.activity.DataStorageEntity;

import java.util.function.Consumer;

public interface DataStorageDao extends LordeTiaBaseDao<DataStorageEntity> {
    String loadActivityDataByActivityLogId(Long activityLogId);
    String loadResumeDataByActivityLogId(Long activityLogId);

    void updateData(Long dataStorageId, String data);

    long selectIdsBySyncIdAndDeleteInBatches(Long syncId, String selectQueryName, int deleteBatchSize, Consumer<Runnable> readBatchWrapper, Consumer<Runnable> deleteBatchWrapper);
}
