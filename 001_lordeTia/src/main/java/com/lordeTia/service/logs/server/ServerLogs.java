/*
 * Lists, describes, streams and zips the server's log files, each addressed by its file name.
 */
package com.lordeTia.service.logs.server;

import java.io.InputStream;
import java.util.List;

public interface ServerLogs {
    /**
     * Returns all log files.
     */
    List<ServerLog> loadAll();

    ServerLog getServerLog(String logName);

    InputStream getInputStreamByLogName(String logName);

    AllServerLogCompressed getAllServerLogsCompressed();
}
