/*
 * Turns activity log data into the DTOs the web layer uses. It builds HistoryDto from the view
 * entity with the same steps and converters as ActivityLogMapper. It also builds
 * SynchronizationProgress from anything that implements the shared activity log methods. Status
 * and dates are converted only when present, and the six record counts always pass through the
 * count converter. A null input yields an empty DTO rather than null.
 */
package com.lordeTia.dozer;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogEntityMethods;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.dozer.converter.ActivityLogRecordCountCustomConverter;
import com.lordeTia.dozer.converter.ActivityLogStatusToSyncHistoryStatusDtoConverter;
import com.lordeTia.dozer.converter.DateToUserTimeZoneCustomConverter;
import com.lordeTia.web.ajax.SynchronizationProgress;
import com.lordeTia.web.api.dto.HistoryDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityLogViewMapper {

    private final DateToUserTimeZoneCustomConverter dateToUserTimeZoneCustomConverter = new DateToUserTimeZoneCustomConverter();
    @Autowired
    private ActivityLogRecordCountCustomConverter activityLogRecordCountCustomConverter;
    @Autowired
    private ActivityLogStatusToSyncHistoryStatusDtoConverter activityLogStatusToSyncHistoryStatusDtoConverter;

    /**
     * Same mapping as ActivityLogMapper.toHistoryDto, but the source is the view entity.
     */
    public HistoryDto toHistoryDto(ActivityLogViewEntity entity) {
        HistoryDto dto = new HistoryDto();
        if (entity != null) {
            dto.setId(entity.getEntityId());
            if (entity.getStatus() != null) {
                dto.setResult(activityLogStatusToSyncHistoryStatusDtoConverter.convert(entity.getStatus(), dto.getResult()));
            }
            if (entity.getStartDate() != null) {
                dto.setStart(dateToUserTimeZoneCustomConverter.convert(entity.getStartDate(), dto.getStart()));
            }
            if (entity.getEndDate() != null) {
                dto.setEnd(dateToUserTimeZoneCustomConverter.convert(entity.getEndDate(), dto.getEnd()));
            }
            dto.setStartedBy(entity.getStartedBy());
            // Counts are passed to the count converter even when null; only status and dates are
            // checked first.
            dto.setToInsert(activityLogRecordCountCustomConverter.convert(entity.getTotalToInsert(), dto.getToInsert()));
            dto.setToUpdate(activityLogRecordCountCustomConverter.convert(entity.getTotalToUpdate(), dto.getToUpdate()));
            dto.setToDelete(activityLogRecordCountCustomConverter.convert(entity.getTotalToDelete(), dto.getToDelete()));
            dto.setInserted(activityLogRecordCountCustomConverter.convert(entity.getInsertedCount(), dto.getInserted()));
            dto.setUpdated(activityLogRecordCountCustomConverter.convert(entity.getUpdatedCount(), dto.getUpdated()));
            dto.setDeleted(activityLogRecordCountCustomConverter.convert(entity.getDeletedCount(), dto.getDeleted()));
        }
        return dto;
    }

    /**
     * Fills progress from any log implementation, copying counts, status and dates unchanged with
     * no converters.
     */
    public SynchronizationProgress toSyncProgress(ActivityLogEntityMethods log) {
        SynchronizationProgress dto = new SynchronizationProgress();
        if (log != null) {
            // The instanceof checks pick the concrete type so that fields missing from the shared
            // interface can still be read.
            ActivityLogEntity activityLog = log instanceof ActivityLogEntity ? (ActivityLogEntity) log : null;
            ActivityLogViewEntity activityLogView = log instanceof ActivityLogViewEntity ? (ActivityLogViewEntity) log : null;
            if (activityLog != null) {
                dto.setLastLogId(activityLog.getEntityId());
                // Only the full entity provides the cancel flag; for a view, cancelRequested keeps
                // the DTO's default.
                dto.setCancelRequested(activityLog.getCancelRequested());
            }
            if (activityLogView != null) {
                // A view supplies its id through getId, not getEntityId as the full entity does.
                dto.setLastLogId(activityLogView.getId());
            }
            dto.setInsertedCount(log.getInsertedCount());
            dto.setUpdatedCount(log.getUpdatedCount());
            dto.setDeletedCount(log.getDeletedCount());
            dto.setStatus(log.getStatus());
            dto.setStartDate(log.getStartDate());
            dto.setEndDate(log.getEndDate());
        }
        return dto;
    }
}
