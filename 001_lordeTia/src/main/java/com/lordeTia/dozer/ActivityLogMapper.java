/*
 * Builds a HistoryDto from an activity log entity for the web API. The entity's id and starter are
 * copied directly. Status and dates go through injected or local converters that take the source
 * value and the DTO's current value. The six record counts go through the shared count converter.
 * A null entity yields an empty DTO instead of null.
 */
package com.lordeTia.dozer;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dozer.converter.ActivityLogRecordCountCustomConverter;
import com.lordeTia.dozer.converter.ActivityLogStatusToSyncHistoryStatusDtoConverter;
import com.lordeTia.dozer.converter.DateToUserTimeZoneCustomConverter;
import com.lordeTia.web.api.dto.HistoryDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityLogMapper {

    /**
     * The date converter is created directly rather than injected, unlike the two converters
     * below.
     */
    private final DateToUserTimeZoneCustomConverter dateToUserTimeZoneCustomConverter = new DateToUserTimeZoneCustomConverter();
    @Autowired
    private ActivityLogRecordCountCustomConverter activityLogRecordCountCustomConverter;
    @Autowired
    private ActivityLogStatusToSyncHistoryStatusDtoConverter activityLogStatusToSyncHistoryStatusDtoConverter;

    public HistoryDto toHistoryDto(ActivityLogEntity entity) {
        HistoryDto dto = new HistoryDto();
        if (entity != null) {
            dto.setId(entity.getEntityId());
            if (entity.getStatus() != null) {
                // Status is only converted when present, so a null status leaves the DTO's result
                // unset.
                dto.setResult(activityLogStatusToSyncHistoryStatusDtoConverter.convert(entity.getStatus(), dto.getResult()));
            }
            if (entity.getStartDate() != null) {
                // Start and end dates are guarded the same way; a missing date leaves the field
                // unset.
                dto.setStart(dateToUserTimeZoneCustomConverter.convert(entity.getStartDate(), dto.getStart()));
            }
            if (entity.getEndDate() != null) {
                dto.setEnd(dateToUserTimeZoneCustomConverter.convert(entity.getEndDate(), dto.getEnd()));
            }
            dto.setStartedBy(entity.getStartedBy());
            // Counts have no null check here, so whatever the entity holds, null included, goes to
            // the count converter.
            dto.setToInsert(activityLogRecordCountCustomConverter.convert(entity.getTotalToInsert(), dto.getToInsert()));
            dto.setToUpdate(activityLogRecordCountCustomConverter.convert(entity.getTotalToUpdate(), dto.getToUpdate()));
            dto.setToDelete(activityLogRecordCountCustomConverter.convert(entity.getTotalToDelete(), dto.getToDelete()));
            dto.setInserted(activityLogRecordCountCustomConverter.convert(entity.getInsertedCount(), dto.getInserted()));
            dto.setUpdated(activityLogRecordCountCustomConverter.convert(entity.getUpdatedCount(), dto.getUpdated()));
            dto.setDeleted(activityLogRecordCountCustomConverter.convert(entity.getDeletedCount(), dto.getDeleted()));
        }
        return dto;
    }
}
