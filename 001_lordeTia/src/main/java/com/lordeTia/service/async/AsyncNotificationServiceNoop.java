/*
 * Implements the notification service as a stub that stores nothing: writes have no effect,
 * lookups report nothing found, and the message methods return 0L instead of a real id. It carries
 * no stereotype annotation, so component scanning does not register it, unlike the database-backed
 * implementation.
 */
package com.lordeTia.service.async;

import com.aspectworks.awf.messages.Message;

import java.util.List;

public class AsyncNotificationServiceNoop implements AsyncNotificationService {

    @Override
    public AsyncNotificationDto findEventByType(AsyncProcessType type) {
        return null;
    }

    @Override
    public List<AsyncNotificationDto> findAllEvents() {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    @Override
    public boolean isExistEvent(AsyncProcessType type) {
        // Always false, so a caller that checks for a running event treats every process as idle.
        return false;
    }

    @Override
    public void createEvent(AsyncProcessType type, int totalCount, Message subName, Message description) {
        //Noop
    }

    @Override
    public void updateEvent(AsyncProcessType type, int totalDone, Message subName, Message description) {
        //Noop
    }

    @Override
    public void updateEvent(AsyncProcessType type, Message subName, Message description) {
        //Noop
    }

    @Override
    public void updateEvent(AsyncProcessType type, String subNameKey, String descriptionKey) {
        //Noop
    }

    @Override
    public void updateEvent(AsyncProcessType type) {
        //Noop
    }

    @Override
    public void updateEventAndIncrementBy(AsyncProcessType type, int totalDoneIncrease) {
        //Noop
    }

    @Override
    public void updateEvent(AsyncProcessType type, AsyncNotificationStatusDto status) {
        //Noop
    }

    @Override
    public Long addErrorMessage(AsyncProcessType type, String messageKey, Object... messageParams) {
        // 0L serves as every message id here; passing it back to updateMessage also yields 0L.
        return 0L;
    }

    @Override
    public Long addErrorRawMessage(AsyncProcessType type, String message) {
        return 0L;
    }

    @Override
    public Long addWarningMessage(AsyncProcessType type, String messageKey, Object... messageParams) {
        return 0L;
    }

    @Override
    public Long addWarningRawMessage(AsyncProcessType type, String message) {
        return 0L;
    }

    @Override
    public Long addInfoMessage(AsyncProcessType type, String messageKey, Object... messageParams) {
        return 0L;
    }

    @Override
    public Long addInfoRawMessage(AsyncProcessType type, String rawMessage) {
        return 0L;
    }

    @Override
    public Long addSummaryMessage(AsyncProcessType type, String messageKey, Object... messageParams) {
        return 0L;
    }

    @Override
    public Long updateMessage(AsyncProcessType type, Long messageEntityId, AsyncNotificationMessageTypeDto infoType, Message message) {
        // Ignores the id, type and message and returns 0L.
        return 0L;
    }

    @Override
    public void removeEvent(AsyncProcessType type) {
        //Noop
    }

    @Override
    public void removeAllEvents() {
        //Noop
    }
}
