/*
 * Answers read queries over synchronization view rows and returns entities, DTOs, counts or a
 * running flag. For each filter-driven query it first picks a DAO through the strategy lookup,
 * falling back to the injected view DAO when nothing matches the filter. findByFilter loads a page
 * of entities, maps each one through the mapper and rebuilds a DTO page; findListByFilter maps
 * without paging, and countByFilter only counts. Every method runs in a transaction, read-only for
 * all but findById.
 */
package com.lordeTia.service.synchronization;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PaginationList;
import com.lordeTia.dao.LordeTiaBaseDao;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.view.SynchronizationViewDao;
import com.lordeTia.dao.view.SynchronizationViewStrategy;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dozer.SyncMapper;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.dto.SynchronizationViewDtoPage;
import com.lordeTia.service.strategy.Strategy;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class SynchronizationViewServiceImpl implements SynchronizationViewService {

    @Autowired
    private SynchronizationViewDao synchronizationViewDao;

    @Autowired
    private Strategy strategy;

    @Autowired
    private SyncMapper syncMapper;

    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationViewEntity> findAll() {
        return synchronizationViewDao.loadAll();
    }

    /**
     * Unlike the other reads, this one carries only the class-level transaction, so it is not
     * marked read-only.
     */
    @Override
    public SynchronizationViewEntity findById(final Long syncId) {
        return synchronizationViewDao.findById(syncId);
    }

    @Override
    @Transactional(readOnly = true)
    public SynchronizationViewDtoPage findByFilter(final LordeTiaFilter filter) {
        LordeTiaBaseDao<SynchronizationViewEntity> synchronizationViewStrategy = this.getSynchronizationViewStrategy(filter);
        Page<SynchronizationViewEntity> page = synchronizationViewStrategy.findByFilter(filter);

        List<SynchronizationViewDto> viewDtos = new ArrayList<>();
        for (SynchronizationViewEntity entity : page.getItems()) {
            SynchronizationViewDto viewDto = syncMapper.syncViewEntityToDto(entity);
            viewDtos.add(viewDto);
        }
        // The new page keeps the entity page's total rather than the size of the mapped list, so
        // with a page size of 20 and 57 matches it holds 20 DTOs and reports 57; the filter's page
        // info and ordering are then applied to it.
        Page<SynchronizationViewDto> pageDto = filter.applyOrderingTo(new PageImpl<>(new PaginationList<>(viewDtos, page.getTotalItems()), filter.getPageInfo()));
        return new SynchronizationViewDtoPage(pageDto);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SynchronizationViewDto> findListByFilter(final LordeTiaFilter filter) {
        LordeTiaBaseDao<SynchronizationViewEntity> synchronizationViewStrategy = this.getSynchronizationViewStrategy(filter);
        List<SynchronizationViewEntity> entities = synchronizationViewStrategy.findListByFilter(filter);
        List<SynchronizationViewDto> result = new ArrayList<>(entities.size());
        for (SynchronizationViewEntity entity: entities) {
            result.add(syncMapper.syncViewEntityToDto(entity));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Long countByFilter(LordeTiaFilter filter) {
        LordeTiaBaseDao<SynchronizationViewEntity> synchronizationViewStrategy = this.getSynchronizationViewStrategy(filter);
        return synchronizationViewStrategy.getCount(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRunningByActivityLog(Long activityLogId) {
        return synchronizationViewDao.isRunningByLogId(activityLogId);
    }

    private LordeTiaBaseDao<SynchronizationViewEntity> getDefaultDao() {
        return synchronizationViewDao;
    }

    private LordeTiaBaseDao<SynchronizationViewEntity> getSynchronizationViewStrategy(LordeTiaFilter filter){
        // The lookup may return null when no strategy fits the filter; the check below then hands
        // back the view DAO, so callers get a DAO instead of null.
        LordeTiaBaseDao<SynchronizationViewEntity> impl = strategy.findNullPermitting(filter, SynchronizationViewStrategy.class);
        if (impl == null){
            impl = this.getDefaultDao();
        }
        return impl;
    }

    /**
     * Lets the mapper be set directly instead of through field injection.
     */
    public void setSyncMapper(SyncMapper syncMapper) {
        this.syncMapper = syncMapper;
    }
}
