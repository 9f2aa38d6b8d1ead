/*
 * Sends each info message to the async notification service under the H2_MIGRATION process type
 * and then to the given SLF4J logger.
 */
package com.lordeTia.h2migration.impl.logging;

import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;

import org.slf4j.Logger;

public class H2MigrationLogger {
    private final Logger logger;
    private final AsyncNotificationService asyncNotificationService;

    public H2MigrationLogger(Logger logger, AsyncNotificationService asyncNotificationService) {
        this.logger = logger;
        this.asyncNotificationService = asyncNotificationService;
    }

    public void info(String message) {
        // The notification is added first, so if it throws, the message never reaches the logger.
        asyncNotificationService.addInfoRawMessage(AsyncProcessType.H2_MIGRATION, message);
        logger.info(message);
    }
}
