/*
 * Creates, closes and looks up loggers, each keyed by the pair of activity log id and
 * synchronization id.
 */
package com.lordeTia.service.mirror.logger;

import java.util.Optional;

public interface MirrorLoggerFactory {

    MirrorLogger create(Long activityLogId, Long syncId);
    void close(Long activityLogId, Long syncId);
    Optional<MirrorLogger> getActiveLogger(Long activityLogId, Long syncId);
}
