/*
 * Single entry point taking a context and a callback typed to that context.
 */
package com.lordeTia.service.mirror.replication;

public interface Replication<C extends ReplicationContext> {
    void replicate(C context, ReplicationCallback<C> callback);
}
