/*
 * Contract for the activity log view entity, adding nothing beyond the base DAO.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.activity.ActivityLogViewEntity;

public interface ActivityLogViewDao extends LordeTiaBaseDao<ActivityLogViewEntity> {
}
