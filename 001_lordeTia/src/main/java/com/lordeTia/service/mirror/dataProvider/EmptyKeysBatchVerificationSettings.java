/*
 * Holds the flag that says whether empty key batches are verified by count. Spring fills it from
 * lordeTia.replication.diffSync.verifyEmptyKeysBatchByCount, with false when unset; the second
 * constructor sets it directly.
 */
package com.lordeTia.service.mirror.dataProvider;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmptyKeysBatchVerificationSettings {

    @Value("${lordeTia.replication.diffSync.verifyEmptyKeysBatchByCount:false}")
    private boolean enabled;

    public EmptyKeysBatchVerificationSettings() {
    }

    public EmptyKeysBatchVerificationSettings(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
