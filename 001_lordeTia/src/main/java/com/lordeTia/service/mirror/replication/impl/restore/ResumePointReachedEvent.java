/*
 * Event raised when a range's resume position advances. It carries that range and the sysIds up to
 * which every requested page has finished.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationEvent;
import com.lordeTia.service.mirror.tasks.LastSysIds;

public class ResumePointReachedEvent extends ReplicationEvent {

    private final Range<String> range;
    private final LastSysIds lastSysIds;

    public ResumePointReachedEvent(final Object source, final Range<String> range, final LastSysIds lastSysIds) {
        super(source);
        this.range = range;
        this.lastSysIds = lastSysIds;
    }


    public Range<String> getRange() {
        return range;
    }

    public LastSysIds getLastSysIds() {
        return lastSysIds;
    }
}
