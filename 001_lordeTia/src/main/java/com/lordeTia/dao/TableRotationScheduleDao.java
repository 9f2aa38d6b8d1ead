/*
 * Data access for table rotation schedules, using only the inherited base operations.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;

public interface TableRotationScheduleDao extends LordeTiaBaseDao<TableRotationScheduleEntity> {
}
