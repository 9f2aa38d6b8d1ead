package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.web.api.dto.SynchronizationStatusTypeDto;

import org.springframework.stereotype.Component;

@Component
public class SyncViewEntityStatusConverter implements ObjectConverter<SynchronizationViewEntity, SynchronizationStatusTypeDto>{

    /**
     * Converter to get status type {@link SynchronizationStatusTypeDto} from synchronization view
     * with its running flag and the status of its last log.
     *
     */
    @Override
    public SynchronizationStatusTypeDto convert(SynchronizationViewEntity syncView, SynchronizationStatusTypeDto target) {
        // the last log may be missing, its status is then considered as null
        ActivityLogStatus status = null;
        // syncView must not be null; only its last log may be missing.
        if (syncView.getLastLog() != null) {
            status = syncView.getLastLog().getStatus();
        }

        // RUNNING is returned only when the view is running and the last log ended SUCCESSFUL,
        // FAILED or WARNING. Other running cases fall through.
        if(syncView.isRunning() && (
                status == ActivityLogStatus.SUCCESSFUL
                    || status == ActivityLogStatus.FAILED
                    || status == ActivityLogStatus.WARNING)
        ) {
            return SynchronizationStatusTypeDto.RUNNING;
        }

        ActivityLogStatus activityLogStatus = status;
        if (activityLogStatus == null) {
            return SynchronizationStatusTypeDto.NEW_SYNCHRONIZATION;
        }

        // valueOf needs a SynchronizationStatusTypeDto constant with the same name as the log
        // status, or it throws IllegalArgumentException.
        return SynchronizationStatusTypeDto.valueOf(activityLogStatus.toString());
    }
}
