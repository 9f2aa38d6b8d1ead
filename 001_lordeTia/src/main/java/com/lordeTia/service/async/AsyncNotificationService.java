/*
 * Declares how background processes report progress: one notification per AsyncProcessType,
 * holding a status, done and total counters, a sub-name, a description and a list of typed
 * messages. Callers create an event, advance or finish it through the updateEvent overloads,
 * attach messages, and remove it when the process ends. The add methods return a message id that
 * updateMessage accepts to rewrite that message later. A database-backed implementation and a
 * no-op implementation both implement it.
 */
package com.lordeTia.service.async;

import com.aspectworks.awf.messages.Message;

import java.util.List;
import java.util.Objects;

public interface AsyncNotificationService {

    AsyncNotificationDto findEventByType(AsyncProcessType type);

    List<AsyncNotificationDto> findAllEvents();

    boolean isExistEvent(AsyncProcessType type);

    void createEvent(AsyncProcessType type, int totalCount, Message subName, Message description);

    void updateEvent(AsyncProcessType type, int totalDone, Message subName, Message description);

    void updateEvent(AsyncProcessType type, Message subName, Message description);

    void updateEvent(AsyncProcessType type, String subNameKey, String descriptionKey);

    void updateEvent(AsyncProcessType type);

    void updateEventAndIncrementBy(AsyncProcessType type, int totalDoneIncrease);

    void updateEvent(AsyncProcessType type, AsyncNotificationStatusDto status);

    Long addErrorMessage(AsyncProcessType type, String messageKey, final Object... messageParams);

    Long addErrorRawMessage(AsyncProcessType type, String message);

    Long addWarningMessage(AsyncProcessType type, String messageKey, Object... messageParams);

    Long addWarningRawMessage(AsyncProcessType type, String message);

    Long addInfoMessage(AsyncProcessType type, String messageKey, Object... messageParams);

    Long addInfoRawMessage(AsyncProcessType type, String rawMessage);

    Long addSummaryMessage(AsyncProcessType type, String messageKey, Object... messageParams);

    /**
     * Returns the id of the message that holds the new text, which may be a new message rather
     * than the one whose id was passed.
     */
    Long updateMessage(AsyncProcessType type, Long messageEntityId, AsyncNotificationMessageTypeDto infoType, Message message);

    void removeEvent(AsyncProcessType type);

    void removeAllEvents();

    /**
     * Wraps text that is stored as given, without message-key lookup; equality and hash code
     * depend only on that text, null included.
     */
    class RawMessage {
        private final String message;

        /**
         * @param message raw acceptable text
         */
        public RawMessage(final String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final RawMessage that = (RawMessage) o;
            return Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(message);
        }
    }

}
