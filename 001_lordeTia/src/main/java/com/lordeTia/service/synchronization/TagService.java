/*
 * Declares tag management for synchronizations; every method, reads included, requires the
 * synchronization-manage role, which Spring Security checks before the call runs.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.web.settings.form.TagForm;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;

public interface TagService {

    /**
     * Returns the id produced when the tag is persisted, which getOrCreateTags uses to reload the
     * stored tag.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    Long createTag(TagEntity tagEntity);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void updateTag(Long tagId, TagForm tagForm);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    void deleteTag(Long tagId);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    TagEntity findById(Long id);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    List<TagEntity> findBySyncId(Long id);

    /**
     * A null result means no tag has the name; getOrCreateTags in the implementation relies on
     * that to decide when to create one.
     */
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    TagEntity findByName(String name);

    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    Collection<TagEntity> loadAll();

    // get or create tags from database, if tags are not created, then tags will be created and will be returned in response
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_MANAGE')")
    Set<TagEntity> getOrCreateTags(Set<TagEntity> tags);
}
