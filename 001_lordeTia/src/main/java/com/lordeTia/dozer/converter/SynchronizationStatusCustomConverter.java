/*
 * Maps an activity log status to the DTO status type with the same constant name, treating an
 * absent status as a new synchronization.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.web.api.dto.SynchronizationStatusTypeDto;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationStatusCustomConverter implements ObjectConverter<ActivityLogStatus, SynchronizationStatusTypeDto> {
    @Override
    public SynchronizationStatusTypeDto convert(ActivityLogStatus activityLogStatus,
                                                SynchronizationStatusTypeDto target) {
        if (activityLogStatus == null) {
            return SynchronizationStatusTypeDto.NEW_SYNCHRONIZATION;
        }
        // Matching uses the status's toString text, and valueOf throws IllegalArgumentException if
        // the DTO enum has no constant with that name.
        return SynchronizationStatusTypeDto.valueOf(activityLogStatus.toString());
    }
}
