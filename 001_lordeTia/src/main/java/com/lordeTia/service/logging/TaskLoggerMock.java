/*
 * Records what a task logs in memory so callers can inspect it afterwards, instead of writing it
 * anywhere. The info, debug, trace and warning methods wrap their text and parameters in a Message
 * and pass it to addMessage, which appends it to that level's list and to allMessages under the
 * object's lock. Errors go straight to errorMessages under the same lock. Readers take copies of
 * the lists, or a text rendering built by appendMessages and joiningAppender, so they can read
 * while other threads keep logging. The prefix setters, init, finish, logStackTrace, addLog and
 * the sys-id trace calls do nothing, and the wrapping helpers just run their argument.
 */
package com.lordeTia.service.logging;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.logger.MirrorLoggerServiceNoop;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TaskLoggerMock implements TaskLogger {

    /**
     * One list per level, each in arrival order. LinkedList is not thread-safe, so every read and
     * write of these lists happens inside a synchronized method or block.
     */
    private final List<Message> infoMessages = new LinkedList<>();
    private final List<Message> traceMessages = new LinkedList<>();
    private final List<Message> debugMessages = new LinkedList<>();
    private final List<Message> warningMessages = new LinkedList<>();
    private final List<Message> errorMessages = new LinkedList<>();
    private final List<MigrationStatus> migrationStatuses = new LinkedList<>();
    /**
     * Holds every message that passes through addMessage, in arrival order across levels;
     * getAllMessagesInOrder renders it.
     */
    private final List<Message> allMessages = new LinkedList<>();
    /**
     * Decides whether the logDebug overloads record anything, and is the value isDebugEnabled
     * reports; setDebugEnabled can change it after construction.
     */
    private boolean isDebugEnabled;
    /**
     * Only reported through isDebugDeleteStrategyEnabled; the mock never checks it itself.
     */
    private final boolean isDebugDeleteStrategyEnabled;
    /**
     * Counts logDeletingType calls; being atomic, it needs no lock to increment or read.
     */
    private final AtomicInteger logDeletingTypeCount = new AtomicInteger();

    /**
     * Debug recording on and delete-strategy debugging off.
     */
    public TaskLoggerMock() {
        this(true);
    }

    public TaskLoggerMock(boolean isDebugEnabled) {
        this(isDebugEnabled, false);
    }

    private TaskLoggerMock(boolean isDebugEnabled, boolean isDebugDeleteStrategyEnabled) {
        this.isDebugEnabled = isDebugEnabled;
        this.isDebugDeleteStrategyEnabled = isDebugDeleteStrategyEnabled;
    }

    /**
     * Gives the one combination the public constructors cannot: debug messages dropped,
     * delete-strategy debugging reported as enabled.
     */
    public static TaskLoggerMock withDeleteStrategyEnabled() {
        return new TaskLoggerMock(false, true);
    }

    /**
     * Appends to the level list and to allMessages inside one lock, so both lists see messages in
     * the same order and a reader never sees one updated without the other.
     */
    private synchronized void addMessage(List<Message> destination, Message message) {
        destination.add(message);
        allMessages.add(message);
    }
    
    /**
     * Drops the message when its level is off. For example, with isDebugEnabled false,
     * logDebug("x", clazz) leaves both debugMessages and allMessages unchanged.
     */
    @SuppressWarnings("SameParameterValue")
    private void addMessage(List<Message> destination, Message message, boolean levelEnabled) {
        if (levelEnabled) {
            addMessage(destination, message);
        }
    }

    @Override
    public void log(String message, Class<?> clazz) {
        addMessage(infoMessages, new Message(message));
    }

    @Override
    public void log(String message, Object param1, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1));
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1, param2, param3));
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1, param2, param3, param4));
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1, param2, param3, param4, param5));
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1, param2, param3, param4, param5, param6));
    }

    /**
     * Records each string as a separate info message with no parameters; an empty list records
     * nothing.
     */
    @Override
    public void log(List<String> messages, Class<?> clazz) {
        for (String message : messages) {
            log(message, clazz);
        }
    }

    @Override
    public void logDebug(String message, Object param1, Class<?> clazz) {
        addMessage(debugMessages, new Message(message, param1), isDebugEnabled);
    }

    @Override
    public void logDebug(String message, Class<?> clazz) {
        addMessage(debugMessages, new Message(message), isDebugEnabled);
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Class<?> clazz) {
        addMessage(debugMessages, new Message(message, param1, param2), isDebugEnabled);
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Object param3, Class<?> clazz) {
        addMessage(debugMessages, new Message(message, param1, param2, param3), isDebugEnabled);
    }

    @Override
    public void logTrace(String message, Class<?> clazz) {
        addMessage(traceMessages, new Message(message));
    }

    @Override
    public void logTrace(String message, Object param1, Class<?> clazz) {
        addMessage(traceMessages, new Message(message, param1));
    }

    @Override
    public void logTrace(String message, Object param1, Object param2, Class<?> clazz) {
        addMessage(traceMessages, new Message(message, param1, param2));
    }

    @Override
    public void log(String message, Object param1, Object param2, Class<?> clazz) {
        addMessage(infoMessages, new Message(message, param1, param2));
    }

    /**
     * Sends the message to the list for messageType; a type other than these five records nothing.
     * All five parameters are always stored, so a message from the three-argument overload below
     * carries five nulls and renders its params as ", , , , ".
     */
    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, MirrorLogger.MessageType messageType, Class<?> clazz) {
        if (messageType == MirrorLogger.MessageType.NORMAL) {
            addMessage(infoMessages, new Message(message, param1, param2, param3, param4, param5));
        } else if (messageType == MirrorLogger.MessageType.TRACE) {
            addMessage(traceMessages, new Message(message, param1, param2, param3, param4, param5));
        } else if (messageType == MirrorLogger.MessageType.DEBUG) {
            addMessage(debugMessages, new Message(message, param1, param2, param3, param4, param5));
        } else if (messageType == MirrorLogger.MessageType.WARNING) {
            addMessage(warningMessages, new Message(message, param1, param2, param3, param4, param5));
        } else if (messageType == MirrorLogger.MessageType.ERROR) {
            // Takes the lock directly, as the logError methods do.
            synchronized (this) {
                errorMessages.add(new Message(message, param1, param2, param3, param4, param5));
            }
        }
    }

    /**
     * Delegates to String.format, so the template must use % specifiers; arguments beyond those
     * the format uses are ignored.
     */
    @Override
    public String formatMessage(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
        return String.format(message, param1, param2, param3, param4, param5, param6);
    }

    @Override
    public void log(String message, MirrorLogger.MessageType type, Class<?> clazz) {
        log(message, null, null, null, null, null, type, clazz);
    }

    @Override
    public void logWarning(String message, Class<?> clazz) {
        addMessage(warningMessages, new Message(message));
    }

    @Override
    public void logWarning(String message, Object param1, Class<?> clazz) {
        addMessage(warningMessages, new Message(message, param1));
    }

    @Override
    public void logWarning(String message, Object param1, Object param2, Class<?> clazz) {
        addMessage(warningMessages, new Message(message, param1, param2));
    }

    /**
     * Each error method locks on this itself, the same monitor that addMessage uses.
     */
    @Override
    public synchronized void logError(String message, Class<?> clazz) {
        errorMessages.add(new Message(message));
    }

    @Override
    public synchronized void logError(String message, Object param1, Class<?> clazz) {
        errorMessages.add(new Message(message, param1));
    }

    @Override
    public synchronized void logError(String message, Object param1, Object param2, Class<?> clazz) {
        errorMessages.add(new Message(message, param1, param2));
    }

    @Override
    public void logStackTrace(Exception e) {
        
    }

    @Override
    public void addLog(String message, MirrorLogger.MessageType type) {
    
    }

    /**
     * Only counts the call and does not keep the delete type; clear() leaves the count unchanged.
     */
    @Override
    public void logDeletingType(DeleteType deleteType, Class<?> clazz) {
        logDeletingTypeCount.incrementAndGet();
    }

    @Override
    public void init(Long activityLogId, Long syncId) {
    
    }

    @Override
    public void finish(Long logId, Long syncId) {
    
    }

    @Override
    public String formatDate(Date date) {
        return date.toString();
    }

    @Override
    public String formatCountFromActivityLog(long count) {
        return String.valueOf(count);
    }

    /**
     * Returns a copy taken under the lock, so later logging or clear() does not change the list
     * the caller holds. The Message objects inside are shared, not copied.
     */
    public synchronized List<Message> getInfoMessages() {
        return new ArrayList<>(infoMessages);
    }

    public synchronized List<Message> getWarningMessages() {
        return new ArrayList<>(warningMessages);
    }

    public synchronized List<Message> getErrorMessages() {
        return new ArrayList<>(errorMessages);
    }

    public synchronized List<MigrationStatus> getMigrationStatuses() {
        return new ArrayList<>(migrationStatuses);
    }

    public int getLogDeletingTypeCount() {
        return logDeletingTypeCount.get();
    }

    /**
     * Returns a new no-op service on every call.
     */
    @Override
    public synchronized MirrorLoggerService getMirrorLoggerService() {
        return new MirrorLoggerServiceNoop();
    }

    /**
     * Keeps the raw template and parameters; text is only built in getParamsAsCsv and toString.
     */
    public static class Message {
        private String message;
        private Object[] params;

        /**
         * With no extra arguments, params is an empty array, and getParamsAsCsv gives an empty
         * string.
         */
        public Message(String message, Object... params) {
            this.message = message;
            this.params = params;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Object[] getParams() {
            return params;
        }

        /**
         * Null params become empty strings. For params 5 and null the result is "5, ".
         */
        public String getParamsAsCsv() {
            return String.join(", ", Arrays.stream(params).map(it -> it == null ? "" : it.toString()).collect(ImmutableList.toImmutableList()));
        }

        public void setParams(Object[] params) {
            this.params = params;
        }

        /**
         * Equality compares only the message text, so two messages with the same template but
         * different params are equal; hashCode follows the same rule.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Message message1 = (Message) o;
            return Objects.equals(message, message1.message);
        }

        @Override
        public int hashCode() {
            return message != null ? message.hashCode() : 0;
        }

        /**
         * For new Message("x", 5, null) this gives "x, params: 5, ".
         */
        @Override
        public String toString() {
            return getMessage() + ", params: " + getParamsAsCsv();
        }
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public void setPrefix(String prefix) {
    
    }

    @Override
    public void pushPrefix(String prefix) {
    
    }

    @Override
    public void popPrefix() {
    
    }

    @Override
    public void removePrefix() {
    
    }

    @Override
    public boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        isDebugEnabled = debugEnabled;
    }

    /**
     * Trace is always reported as on, and the logTrace methods record without checking any flag.
     */
    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isDebugDeleteStrategyEnabled() {
        return isDebugDeleteStrategyEnabled;
    }

    /**
     * Always off, so ifTypeConversionLoggingEnabled below never runs its consumer, and
     * TypeConversionLogger records nothing through this mock.
     */
    @Override
    public boolean isDebugTypeConversionEnabled() {
        return false;
    }

    @Override
    public void ifTypeConversionLoggingEnabled(Consumer<TaskLogger> consumer) {
        if (isDebugTypeConversionEnabled()) {
            consumer.accept(this);
        }
    }

    @Override
    public void logTraceSysId(RecordRow recordRow, SysColumns sysColumns, Class<?> clazz) {
    }

    @Override
    public void logTraceSysIdOfRecords(RecordList records, SysColumnsList sysColumnsList, Class<?> clazz) {

    }

    /**
     * Groups the messages by level in the order trace, debug, info, warning, error, each rendered
     * as "text: params" with a newline between messages of one level. Holding the lock across all
     * five appends gives one consistent snapshot.
     */
    public synchronized String getAllMessages() {
        StringBuilder sb = new StringBuilder();
        appendMessages(sb, traceMessages);
        appendMessages(sb, debugMessages);
        appendMessages(sb, infoMessages);
        appendMessages(sb, warningMessages);
        appendMessages(sb, errorMessages);
        return sb.toString();
    }

    /**
     * Renders allMessages in arrival order across levels; the lock is taken inside appendMessages.
     */
    public String getAllMessagesInOrder() {
        return appendMessages(new StringBuilder(), allMessages).toString();
    }

    /**
     * The consumer writes into the same builder that joiningAppender adds delimiters to. A message
     * "a" with params 1 and 2 becomes "a: 1, 2".
     */
    private synchronized StringBuilder appendMessages(StringBuilder sb, List<Message> messages) {
        return joiningAppender(sb, messages, "\n", it -> sb.append(it.getMessage()).append(": ").append(it.getParamsAsCsv()));
    }

    /**
     * The prefix is ignored, but the body still runs on the calling thread.
     */
    @Override
    public void runWithPrefix(String prefix, Runnable runnable) {
        runnable.run();
    }

    /**
     * Returns whatever the supplier returns, without applying the prefix.
     */
    @Override
    public <T> T callWithPrefix(String prefix, Supplier<T> supplier) {
        return supplier.get();
    }

    @Override
    public int getCurrentLine() {
        return 0;
    }

    /**
     * Checks hasNext after each item, so the delimiter appears only between items and never after
     * the last. For items A and B the sequence is consumer(A), delimiter, consumer(B); an empty
     * iterable leaves sb unchanged.
     */
    private <T> StringBuilder joiningAppender(StringBuilder sb, Iterable<T> iterable, String delimiter, Consumer<T> consumer) {
        Iterator<T> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            consumer.accept(iterator.next());
            if (iterator.hasNext()) {
                sb.append(delimiter);
            }
        }
        return sb;
    }

    /**
     * Empties all seven lists under one lock; logDeletingTypeCount and the debug flag are left as
     * they are.
     */
    public synchronized void clear() {
        List.of(infoMessages, traceMessages, debugMessages, warningMessages, errorMessages, migrationStatuses, allMessages).forEach(List::clear);
    }
}
