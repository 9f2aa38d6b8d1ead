/*
 * Event carrying an arbitrary source object, queued and polled through ReplicationContext.
 */
package com.lordeTia.service.mirror.replication;

public class ReplicationEvent {

    private final Object source;

    public ReplicationEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
