/*
 * Implements tag management on top of the tag DAO, with each method in a transaction. updateTag
 * and deleteTag load the tag first and throw an error key when it is absent. getOrCreateTags
 * resolves each requested tag by name and creates those not yet stored, calling back into the
 * service through its injected proxy.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.dao.TagDao;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.settings.form.TagForm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("tagService")
@Transactional
public class TagServiceImpl implements TagService {

    /**
     * The service injects its own proxy, so the calls inside getOrCreateTags pass through Spring's
     * security and transaction handling instead of going straight to this instance.
     */
    @Autowired
    private TagService tagService;

    @Autowired
    private TagDao tagDao;

    @Override
    @Transactional
    public Long createTag(TagEntity tag) {
        return tagDao.persist(tag);
    }

    @Override
    @Transactional
    public void updateTag(Long tagId, TagForm form) {
        final TagEntity tag = tagDao.findById(tagId);
        if (tag == null) {
            throw new LordeTiaException("error.tag.not.found");
        }

        // No save call follows; the new name and color are set on the entity loaded in this
        // transaction.
        tag.setName(form.getName());
        tag.setColor(form.getColor());
    }

    @Override
    @Transactional
    public void deleteTag(Long tagId) {
        final TagEntity tag = tagDao.findById(tagId);
        if (tag == null) {
            throw new LordeTiaException("error.tag.not.found");
        }
        // Each linked synchronization drops the tag from its tag collection before the tag itself
        // is removed, so none of them still refers to it.
        tag.getSynchronizations().forEach(sync -> sync.getTags().remove(tag));
        tagDao.remove(tag);
    }

    @Override
    @Transactional
    public TagEntity findById(Long id) {
        return tagDao.findById(id);
    }

    @Override
    @Transactional
    public List<TagEntity> findBySyncId(Long id) {
        return tagDao.findBySyncId(id);
    }

    @Override
    @Transactional
    public TagEntity findByName(String name) {
        return tagDao.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<TagEntity> loadAll() {
        return tagDao.loadAll();
    }

    @Override
    @Transactional
    public Set<TagEntity> getOrCreateTags(Set<TagEntity> tags) {
        // A null input gives an empty set. A newly created tag is reloaded by its returned id, so
        // the result holds what findById returns rather than the passed object.
        return CollectionUtils.emptyIfNull(tags).stream()
                .map(tag -> {
                    TagEntity foundTag = tagService.findByName(tag.getName());
                    if (foundTag == null) {
                        final Long newTagId = tagService.createTag(tag);
                        foundTag = tagService.findById(newTagId);
                    }
                    return foundTag;
                })
                .collect(Collectors.toSet());
    }
}
