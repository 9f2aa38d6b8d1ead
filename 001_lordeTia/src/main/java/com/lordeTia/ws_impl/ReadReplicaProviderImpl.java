/*
 * Chooses the read replica name for an outgoing request in a fixed order of priority. Requests
 * that are not eligible get null. Otherwise the current mirror job's options win, then the
 * thread's ReadReplicaHolder value, and finally the global setting from ReadReplicaSettings.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.spi.ReadReplicaProvider;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadReplicaProviderImpl implements ReadReplicaProvider {

    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Autowired
    private ReadReplicaHolder readReplicaHolder;

    @Autowired
    private ReadReplicaSettings readReplicaSettings;

    @Override
    public String get(AbstractRequest request) {

        if (!request.isReadReplicaEligible()) {
            return null;
        }

        Optional<MirrorJobData> mirrorJobDataOptional = mirrorJobDataHolder.getOptional();

        if (mirrorJobDataOptional.isPresent()) {
            // A present mirror job answers even when its option is null or empty; the lower
            // priorities are not consulted.
            return mirrorJobDataHolder.get().getOptions().getReadReplica();
        }

        ReadReplicaHolder.Value readReplicaHolderValue = readReplicaHolder.get();

        // A Value wrapping null or "" still counts as set, so its content is returned as is.
        if (readReplicaHolderValue != null) {
            return readReplicaHolderValue.get();
        }

        return readReplicaSettings.getGlobal();
    }
}
