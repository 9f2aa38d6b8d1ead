/*
 * Adds a lookup of snow objects by name and, for a set of snow object ids, their column references
 * or excluded column references grouped by object id.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.SnowColumnRef;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SnowObjectDao extends LordeTiaBaseDao<SnowObjectEntity> {

    List<SnowObjectEntity> findByName(String name);

    Map<Long, List<SnowColumnRef>> findColumnRefs(Collection<Long> snowObjectIds);

    Map<Long, List<SnowColumnRef>> findExcludedColumnRefs(Collection<Long> snowObjectIds);
}
