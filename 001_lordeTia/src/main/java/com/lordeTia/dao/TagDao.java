/*
 * Declares tag lookups: all tags, one tag by name, and the tags for a synchronization id.
 */
package com.lordeTia.dao;

import com.lordeTia.domain.synchronization.TagEntity;

import java.util.List;

public interface TagDao extends LordeTiaBaseDao<TagEntity> {

    @Override
    List<TagEntity> loadAll();

    TagEntity findByName(String name);

    List<TagEntity> findBySyncId(Long syncId);

}
