/*
 * Supplies the message key and arguments describing a clean outcome.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.web.synchronization.activity.KeyAndArgs;

public interface CleanResult {
    KeyAndArgs getResultKeyAndArgs();
}
