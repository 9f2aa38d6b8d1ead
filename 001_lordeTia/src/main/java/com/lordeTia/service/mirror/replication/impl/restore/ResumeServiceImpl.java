/*
 * Saves and loads serialized resume state through the data-storage DAO. The class-level
 * @Transactional wraps each store in a transaction, and loadState overrides it with a read-only
 * one. Storing is keyed by data storage id, while loading is keyed by activity log id.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.lordeTia.dao.DataStorageDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class ResumeServiceImpl implements ResumeService {

    @Autowired
    private DataStorageDao dataStorageDao;

    @Override
    public void storeState(final Long dataStorageId, final String serializedData) {
        dataStorageDao.updateData(dataStorageId, serializedData);
    }

    @Override
    @Transactional(readOnly = true)
    public String loadState(final Long activityLogId) {
        return dataStorageDao.loadResumeDataByActivityLogId(activityLogId);
    }
}
