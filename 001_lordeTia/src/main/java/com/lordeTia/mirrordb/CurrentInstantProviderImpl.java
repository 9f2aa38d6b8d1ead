/*
 * Reads the system clock through Instant.now on every call.
 */
package com.lordeTia.mirrordb;

import java.time.Instant;

public class CurrentInstantProviderImpl implements CurrentInstantProvider {

    @Override
    public Instant now() {
        return Instant.now();
    }
}
