package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.service.LordeTiaException;

public class InvalidSyncConfigurationException extends LordeTiaException {

    /**
     * True once the message already names the synchronization; addSyncInfo checks this flag so the
     * id and name are not appended twice.
     */
    private final boolean containsSyncInfo;

    public InvalidSyncConfigurationException(String message) {
        super(message);
        this.containsSyncInfo = false;
    }

    private InvalidSyncConfigurationException(String message, Exception cause) {
        super(message, cause);
        this.containsSyncInfo = true;
    }

    /**
     * @param syncId Id of synchronization the exception triggered from
     * @param syncName Name of synchronization the exception triggered from
     */
    public InvalidSyncConfigurationException(String message, Long syncId, String syncName, Exception cause) {
        // For example, message "Bad key." with id 7 and name "Incidents" gives "Bad key.
        // Synchronization 'Incidents' (id 7)."
        super(message + " Synchronization '" + syncName + "' (id " + syncId + ").", cause);
        this.containsSyncInfo = true;
    }

    /**
     * The thrown exception carries no sync info, so callers can add it later with addSyncInfo.
     */
    public static void throwIf(boolean throwIfCondition, String errorMessage) {
        if (throwIfCondition) {
            throw new InvalidSyncConfigurationException(errorMessage);
        }
    }

    /**
     * Use in catch block to add additional synchronization info to the existing exception
     */
    public static InvalidSyncConfigurationException addSyncInfo(InvalidSyncConfigurationException e, Long syncId, String syncName) {
        // only add sync info if it is not there yet, so that multiple calls
        // down the stack do not end up in duplicate info in the message
        if (!e.containsSyncInfo) {
            // The original exception is kept as the cause, so its stack trace is not lost.
            return new InvalidSyncConfigurationException(e.getMessage(), syncId, syncName, e);
        } else {
            return new InvalidSyncConfigurationException(e.getMessage(), e);
        }
    }
}
