/*
 * Immutable description of one log file: its name, last modification time and size.
 * ServerLogsImpl.loadAll sets the size to 0, and only getServerLog reads the real size.
 */
package com.lordeTia.service.logs.server;

import java.util.Date;

public class ServerLog {
    private final String name;
    private final Date updatedOn;
    private final long contentLength;

    public ServerLog(String name, Date updatedOn, long contentLength) {
        this.name = name;
        this.updatedOn = updatedOn;
        this.contentLength = contentLength;
    }

    public String getName() {
        return name;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public long getContentLength() {
        return contentLength;
    }
}
