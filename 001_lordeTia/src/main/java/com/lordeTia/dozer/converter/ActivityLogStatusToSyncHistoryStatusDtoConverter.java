/*
 * Maps an activity log status to a synchronization history status. SUCCESSFUL and FAILED map to
 * their namesakes.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.web.api.dto.SynchronizationHistoryStatusDto;

import org.springframework.stereotype.Component;

@Component
public class ActivityLogStatusToSyncHistoryStatusDtoConverter implements ObjectConverter<ActivityLogStatus,
        SynchronizationHistoryStatusDto> {

    @Override
    public SynchronizationHistoryStatusDto convert(ActivityLogStatus source, SynchronizationHistoryStatusDto destination) {
        if (source == ActivityLogStatus.SUCCESSFUL) {
            return SynchronizationHistoryStatusDto.SUCCESSFUL;
        }
        if (source == ActivityLogStatus.FAILED) {
            return SynchronizationHistoryStatusDto.FAILED;
        }
        // Every other status, and null, gives null; the destination argument is never used.
        return null;
    }

}
