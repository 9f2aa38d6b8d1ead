/*
 * Data access for table rotation groups, using only the inherited base operations.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;

public interface TableRotationGroupDao extends LordeTiaBaseDao<TableRotationGroupEntity> {
}
