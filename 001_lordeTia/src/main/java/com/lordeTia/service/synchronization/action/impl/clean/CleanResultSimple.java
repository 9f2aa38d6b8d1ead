/*
 * Result holding a message key and arguments fixed at construction, returned unchanged on every
 * call.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.web.synchronization.activity.KeyAndArgs;

public class CleanResultSimple implements CleanResult {
    private final KeyAndArgs keyAndArgs;

    public CleanResultSimple(KeyAndArgs keyAndArgs) {
        this.keyAndArgs = keyAndArgs;
    }

    @Override
    public KeyAndArgs getResultKeyAndArgs() {
        return keyAndArgs;
    }
}
