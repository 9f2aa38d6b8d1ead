/*
 * Abstracts reading the current Instant so callers do not call Instant.now directly.
 */
package com.lordeTia.mirrordb;

import java.time.Instant;

public interface CurrentInstantProvider {

    Instant now();
}
