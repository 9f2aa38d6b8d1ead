/*
 * Carries one background process's snapshot to the progress dialog. Type, status, name and the
 * done/total counters are fixed at construction. The sub-name, description and messages are set
 * afterwards and stay null until a setter is called.
 */
package com.lordeTia.service.async;

import java.io.Serializable;
import java.util.List;

/**
 * One background process as shown in the progress dialog: its state, the done/total counters and
 * the messages posted so far.
 */
@SuppressWarnings("serial")
public class AsyncNotificationDto implements Serializable {

    private final AsyncProcessType type;
    private final AsyncNotificationStatusDto status;
    private final String name;
    /**
     * Both counters are stored as given. Nothing checks that totalDone is at most totalCount or
     * that either is non-negative, so a ratio computed from them must guard against a totalCount
     * of 0.
     */
    private final int totalDone;
    private final int totalCount;
    /**
     * These three fields are mutable and start null, so readers must allow null for each of them.
     */
    private String subName;
    private String description;
    private List<AsyncNotificationMessageDto> messages;

    public AsyncNotificationDto(AsyncProcessType type, AsyncNotificationStatusDto status, String name, int totalDone, int totalCount) {
        this.type = type;
        this.status = status;
        this.name = name;
        this.totalDone = totalDone;
        this.totalCount = totalCount;
    }

    public AsyncProcessType getType() {
        return type;
    }

    public AsyncNotificationStatusDto getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public int getTotalDone() {
        return totalDone;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AsyncNotificationMessageDto> getMessages() {
        return messages;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later changes to that list show through
     * getMessages.
     */
    public void setMessages(List<AsyncNotificationMessageDto> messages) {
        this.messages = messages;
    }
}
