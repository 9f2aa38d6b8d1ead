/*
 * Gives sync option entities the base DAO operations with no additions.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.SyncOptionEntity;

public interface SyncOptionDao extends LordeTiaBaseDao<SyncOptionEntity> {
}
