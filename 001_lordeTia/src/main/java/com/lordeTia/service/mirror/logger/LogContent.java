/*
 * Serializable pair of log text and a status saying whether the text is complete, only a portion,
 * or absent because the file was missing or unreadable.
 */
package com.lordeTia.service.mirror.logger;

import java.io.Serializable;

public class LogContent implements Serializable {
    private final String content;
    private final LogContentStatus status;

    public LogContent(String content, LogContentStatus status) {
        this.content = content;
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public LogContentStatus getStatus() {
        return status;
    }
}
