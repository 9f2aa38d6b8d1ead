/*
 * Turns the global properties and per-synchronization options into a read replica name, where an
 * empty string means no replica.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ReadReplicaSettings {

    @Value("${serviceNow.readReplica.enabled:false}")
    private boolean readReplicaEnabled = false;

    @Value("${serviceNow.readReplica.name:}")
    private String readReplicaName;

    public String getSettingOfSync(SynchronizationEntity sync) {
        Option readReplicaState = sync.getOptions().getReadReplicaState();
        // ENABLED without a name gives "", DISABLED gives "", and any other state uses the global
        // setting.
        return switch (readReplicaState) {
            case ENABLED -> sync.getOptions().getReadReplicaName().orElse("");
            case DISABLED -> "";
            default -> getGlobal();
        };
    }

    public String getGlobal() {
        // With enabled=true and name "replica1" this yields "replica1". With enabled=false, or
        // with a null or empty name, it yields "".
        return readReplicaEnabled && readReplicaName != null && !readReplicaName.isEmpty() ? readReplicaName : "";
    }
}
