package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.dao.DataStorageDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.DataStorageEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation that stores the activity data in the configuration DB.
 */
@Component
@Transactional
public class ActivityJsonAccessConfigDb implements ActivityJsonAccess {

    /**
     * Chooses which entity data accessor is used, so stores and loads must read it the same way.
     */
    @Value("${config.db.type}")
    protected String configurationDbType;

    @Autowired
    private DataStorageDao dataStorageDao;

    @Override
    public void init(final Long activityLogId, final Long dataStorageId) {
        // nothing to do
    }

    @Override
    public void close(final Long activityLogId, final Long dataStorageId) {
        // nothing to do
    }

    @Override
    public void storeState(final Long activityLogId, final Long dataStorageId, final String json) {
        if (dataStorageId == null) {
            // A missing storage id stores nothing and raises no error.
            return;
        }

        dataStorageDao.updateData(dataStorageId, json);
    }

    @Override
    public void storeState(final Long activityLogId, final DataStorageEntity dataStorageEntity, final String json) {
        if (dataStorageEntity == null) {
            return;
        }

        final DataStorageEntity entity = dataStorageEntity;

        // update the object
        if (isEmbeddedDb()) {
            entity.setDataAsString(json);
        } else {
            entity.setData(json);
        }
        // Besides updating the passed entity in memory, the new JSON is also written through the
        // DAO.
        dataStorageDao.updateData(entity.getEntityId(), json);
    }

    @Override
    public String loadState(final Long activityLogId, final Long dataStorageId) {
        DataStorageEntity dataStorageEntity = dataStorageDao.findById(dataStorageId);
        return loadState(activityLogId, dataStorageEntity);
    }

    @Override
    public String loadState(final ActivityLogEntity activityLog) {
        if (activityLog == null) {
            return null;
        }

        // load the data from the related data storage
        return dataStorageDao.loadActivityDataByActivityLogId(activityLog.getEntityId());
    }

    @Override
    public String loadState(Long activityLogId, DataStorageEntity dataStorageEntity) {
        String json = null;
        // A null entity gives null, the same as state that was never stored.
        if (dataStorageEntity == null) {
            json = null;

        } else if (isEmbeddedDb()) {
            json = dataStorageEntity.getDataAsString();

        } else {
            json = dataStorageEntity.getData();
        }

        return json;
    }

    /**
     * Returns true if Snow Mirror is configured to use embedded H2 database for storing the configuration.
     *
     * @return True if Snow Mirror is configured to use embedded H2 database.
     */
    private boolean isEmbeddedDb() {
        // Case-insensitive, so "H2" counts as embedded; a null type counts as not embedded.
        return "h2".equalsIgnoreCase(configurationDbType);
    }

}
