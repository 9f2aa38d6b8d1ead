package com.lordeTia.service.mirror.logger.file;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Maps ids to logger names. A name is held by at most one id at a time.
 */
@Component
public class LoggerNameRepository {
    private final Map<String, String> usedLoggerNames = new HashMap<>();
    private final Queue<String> loggerNames = new LinkedList<>();

    /**
     * Leases a logger name for the given id. Returned logger names are reused before new ones
     * are created, so the number of logging appenders does not grow without bounds.
     */
    public String leaseLoggerName(String id) {
        // Leasing again for the same id returns its current name instead of taking a new one.
        if (usedLoggerNames.containsKey(id)) {
            return usedLoggerNames.get(id);
        }
        String loggerName;
        if (!loggerNames.isEmpty()) {
            // Returned names are handed out in the order they were returned.
            loggerName = loggerNames.poll();
        } else {
            loggerName = UUID.randomUUID().toString();
        }
        usedLoggerNames.put(id, loggerName);
        return loggerName;
    }

    /**
     * Gets previously leased logger name or null if the log was not previously leased.
     */
    public String getLeasedLoggerName(String id) {
        // Only looks the id up and never leases a new name.
        return usedLoggerNames.get(id);
    }

    /**
     * Returns logger name to the repository for reuse.
     * @param id id of the logger
     */
    public void returnLoggerName(String id) {
        String loggerName = usedLoggerNames.get(id);
        // Returning an id that holds no name does nothing.
        if (loggerName != null) {
            usedLoggerNames.remove(id);
            loggerNames.add(loggerName);
        }
    }
}
