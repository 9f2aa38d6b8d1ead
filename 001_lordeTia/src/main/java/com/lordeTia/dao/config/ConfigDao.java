/*
 * Declares the lookup and write operations for key/value configuration entries stored as
 * ConfigEntity, on top of LordeTiaBaseDao. Reads return a single entity, entity maps keyed by key,
 * or plain key-to-value maps. Writes go through the createOrUpdate variants, which report the
 * outcome in a CreateOrUpdateResult.
 */
package com.lordeTia.dao.config;

import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.domain.config.ConfigEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ConfigDao extends LordeTiaBaseDao<ConfigEntity> {

  ConfigEntity findByKey( String key );

  Map<String, ConfigEntity> loadAllAsMap();

  Map<String, String> loadByPrefixAsMap( String prefix );

  Map<String, String> loadValuesByKeys( Collection<String> keys );

  Map<String, String> loadAllValues();

  List<ConfigEntity> loadEntitiesByPrefixes( Collection<String> keyPrefixes );

  ConfigDao.CreateOrUpdateResult createOrUpdateUserDefined( String key, String value );

  ConfigDao.CreateOrUpdateResult createOrUpdate( String key, String value, boolean isDefinedByUser );

  ConfigDao.CreateOrUpdateResult createOrUpdate( String key, String value, boolean isDefinedByUser, String comment );

  /**
   * Outcome of a create-or-update call, telling which of the two paths ran. On update it also
   * holds the replaced value; JpaConfigDao leaves oldValue null after a create.
   */
  final class CreateOrUpdateResult {

    private final boolean created;
    private final boolean updated;
    private final String oldValue;

    public CreateOrUpdateResult( boolean created, boolean updated, String oldValue ) {
      this.created = created;
      this.updated = updated;
      this.oldValue = oldValue;
    }

    public boolean isCreated() {
      return created;
    }

    public boolean isUpdated() {
      return updated;
    }

    public String getOldValue() {
      return oldValue;
    }

  }

}
