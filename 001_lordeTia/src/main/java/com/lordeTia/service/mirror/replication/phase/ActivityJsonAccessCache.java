package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.DataStorageEntity;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Implementation that caches the activity data in the memory. This reduces the amount of data loaded from the configuration DB (see
 * {@link ActivityJsonAccessConfigDb}). The object is still stored in the configuration DB as a backup.
 */
@Component
@Primary
public class ActivityJsonAccessCache implements ActivityJsonAccess {

    /** Delegated implementation for the configuration DB access. */
    private final ActivityJsonAccess activityJsonAccess;

    /** Map of cached activities. */
    private final ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param activityJsonAccess
     *         The delegated object for accessing the configuration DB.
     */
    public ActivityJsonAccessCache(@Qualifier("activityJsonAccessConfigDb") final ActivityJsonAccess activityJsonAccess) {
        // The qualifier selects the config DB bean; an unqualified lookup would resolve to this
        // @Primary bean itself.
        this.activityJsonAccess = activityJsonAccess;
    }

    @Override
    public void init(final Long activityLogId, final Long dataStorageId) {
        // nothing to do
    }
    @Override
    public void close(final Long activityLogId, final Long dataStorageId) {
        // the cache is keyed by the activity id
        if (activityLogId != null) {
            // Only the in-memory copy is dropped; the stored state stays in the configuration DB.
            this.cache.remove(activityLogId);
        }
    }

    @Override
    public void storeState(final Long activityLogId, final Long dataStorageId, final String json) {
        // store it with the delegated implementation
        this.activityJsonAccess.storeState(activityLogId, dataStorageId, json);
        // keep the data in the memory
        if (activityLogId != null) {
            // With a null activity id the state is stored in the DB only.
            this.cache.put(activityLogId, json);
        }
    }

    @Override
    public void storeState(final Long activityLogId, final DataStorageEntity dataStorageEntity, final String json) {
        // store it with the delegated implementation
        this.activityJsonAccess.storeState(activityLogId, dataStorageEntity, json);
        // keep the data in the memory
        if (activityLogId != null && dataStorageEntity != null && dataStorageEntity.getEntityId() != null) {
            // Cached only when the entity has an id, but the cache key is still the activity log
            // id.
            this.cache.put(activityLogId, json);
        }
    }

    @Override
    public String loadState(ActivityLogEntity activityLog) {
        String jsonData = null;
        if (activityLog != null) {
            // load the JSON data from the memory
            jsonData = this.cache.get(activityLog.getEntityId());
        }

        // Read-through: a value loaded here is not put into the cache; only storeState fills it.
        if (jsonData == null) {
            // load the JSON data with the delegated implementation
            jsonData = this.activityJsonAccess.loadState(activityLog);
        }

        return jsonData;
    }

    @Override
    public String loadState(final Long activityLogId, final Long dataStorageId) {
        String jsonData = null;
        if (activityLogId != null) {
            // load the JSON data from the memory
            jsonData = this.cache.get(activityLogId);
        }

        // A cache miss falls back to the DB, and the result is not cached.
        if (jsonData == null) {
            // load the JSON data with the delegated implementation
            jsonData = this.activityJsonAccess.loadState(activityLogId, dataStorageId);
        }

        return jsonData;
    }

    @Override
    public String loadState(Long activityLogId, DataStorageEntity dataStorageEntity) {
        String jsonData = null;
        if (activityLogId != null && dataStorageEntity != null && dataStorageEntity.getEntityId() != null) {
            // load the JSON data from the memory
            jsonData = this.cache.get(activityLogId);
        }

        // Same fallback as the other loads; the cache is checked only for an entity that has an
        // id.
        if (jsonData == null) {
            // load the JSON data with the delegated implementation
            jsonData = this.activityJsonAccess.loadState(activityLogId, dataStorageEntity);
        }

        return jsonData;
    }

}
