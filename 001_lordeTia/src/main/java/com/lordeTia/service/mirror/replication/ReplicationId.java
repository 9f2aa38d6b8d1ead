/*
 * Value wrapper around a nullable Long replication id, with equality and hashing based on the
 * wrapped number, so two instances holding the same number are equal and collide as map keys.
 */
package com.lordeTia.service.mirror.replication;

import java.util.Objects;

public class ReplicationId {

    private final Long replicationId;

    public ReplicationId(Long replicationId) {
        this.replicationId = replicationId;
    }


    public Long get() {
        return replicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationId that = (ReplicationId) o;
        return Objects.equals(replicationId, that.replicationId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(replicationId);
    }

    @Override
    public String toString() {
        // A null id prints as an empty string rather than "null".
        return replicationId != null ? replicationId.toString() : "";
    }
}
