/*
 * Contract for checking whether a mirror table name is already used within one mirror database,
 * and for listing every table name with its synchronization id.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.dto.MirrorTableNameAndSyncId;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;

import java.util.List;

public interface MirrorTableDao extends LordeTiaBaseDao<MirrorTableEntity> {
    boolean mirrorTableExists(String mirrorTableName, MirrorDbInfo mirrorDbInfo);

    List<MirrorTableNameAndSyncId> loadAllMirrorTableNameAndSyncId();
}
