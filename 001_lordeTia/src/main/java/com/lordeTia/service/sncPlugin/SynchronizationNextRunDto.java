package com.lordeTia.service.sncPlugin;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * The next scheduled start of a synchronization, sent to the ServiceNow plugin. The date is written
 * like the other plugin dates, as "yyyy-MM-dd HH:mm:ss".
 */
public class SynchronizationNextRunDto {

    private final Long synchronizationId;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private final Date nextStart;

    public SynchronizationNextRunDto(Long synchronizationId, Date nextStart) {
        this.synchronizationId = synchronizationId;
        this.nextStart = nextStart;
    }

    public Long getSynchronizationId() {
        return synchronizationId;
    }

    public Date getNextStart() {
        return nextStart;
    }
}
