/*
 * Declares read operations over synchronization views: paged, list and count lookups by filter,
 * fetching by id or all, and a running check keyed by activity log id.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.dto.SynchronizationViewDtoPage;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Spring Security allows each method only for callers holding the synchronization read role or the
 * data viewer role.
 */
@PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_READ') or hasRole('ROLE_PERMISSION_DATA_VIEWER')")
public interface SynchronizationViewService {

    SynchronizationViewDtoPage findByFilter(LordeTiaFilter filter);

    List<SynchronizationViewDto> findListByFilter(LordeTiaFilter filter);

    Long countByFilter(LordeTiaFilter filter);

    SynchronizationViewEntity findById(Long id);

    List<SynchronizationViewEntity> findAll();

    boolean isRunningByActivityLog(Long activityLogId);
}
