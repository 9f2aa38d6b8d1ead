/*
 * Wraps another task logger and mirrors calls into a TaskLoggerMock bound to the current thread,
 * so a caller can read back what was logged. init creates, binds and returns the mock, and cleanup
 * unbinds it. In between, every logging call, prefix change and finish goes to the wrapped logger
 * and to that mock. Formatting, level queries, getters, the type-conversion callback and the
 * id-taking init go to the wrapped logger only. When no mock is bound, the mirrored copy goes to a
 * fresh mock that is dropped at once, so nothing is captured.
 */
package com.lordeTia.service.logging;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TaskLoggerCapturingImpl implements TaskLoggerCapturing {
    /**
     * Logger that every call is forwarded to, whether or not a mock is bound.
     */
    private final TaskLogger taskLogger;
    /**
     * One mock per thread, so tasks on different threads capture separately; it stays bound until
     * cleanup removes it.
     */
    private final ThreadLocal<TaskLoggerMock> taskLoggerMock = new ThreadLocal<>();

    public TaskLoggerCapturingImpl(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }


    /**
     * Each call replaces any mock already bound on this thread, so the earlier mock receives no
     * further entries; the returned instance is the one to inspect afterwards.
     */
    @Override
    public TaskLoggerMock init() {
        TaskLoggerMock taskLoggerMock = new TaskLoggerMock();
        this.taskLoggerMock.set(taskLoggerMock);
        return taskLoggerMock;
    }

    /**
     * Must run on the same thread as init, since ThreadLocal.remove clears only the calling
     * thread's value; otherwise the mock stays bound and later logging on that thread keeps
     * reaching it.
     */
    @Override
    public void cleanup() {
        taskLoggerMock.remove();
    }

    /**
     * Returns the bound mock, or a new mock when none is bound, so mirrored calls never land on
     * null but are discarded without a prior init.
     */
    public TaskLogger getTaskLogger() {
        return taskLoggerMock.get() != null ? taskLoggerMock.get() : new TaskLoggerMock();
    }

    /**
     * Wrapped logger first, then the mock; if the wrapped call throws, the mock never sees the
     * entry. Most two-target methods below use this same order.
     */
    @Override
    public void addLog(String message, MirrorLogger.MessageType messageType) {
        taskLogger.addLog(message, messageType);
        getTaskLogger().addLog(message, messageType);
    }

    /**
     * The mock's callWithPrefix receives a supplier that runs the wrapped logger's callWithPrefix,
     * which runs the caller's supplier. The result passes back out through both. The caller's code
     * runs only if the mock invokes the supplier it is given.
     */
    @Override
    public <T> T callWithPrefix(String prefix, Supplier<T> callable) {
        return getTaskLogger().callWithPrefix(prefix, () -> taskLogger.callWithPrefix(prefix, callable));
    }

    /**
     * Reaches both loggers, while the id-taking init reaches only the wrapped one, so the mock
     * sees finish without a matching init call.
     */
    @Override
    public void finish(Long logId, Long syncId) {
        taskLogger.finish(logId, syncId);
        getTaskLogger().finish(logId, syncId);
    }

    /**
     * This and the formatting, getter and level-query methods below are answered by the wrapped
     * logger alone; the mock is never consulted.
     */
    @Override
    public String formatCountFromActivityLog(long val) {
        return taskLogger.formatCountFromActivityLog(val);
    }

    @Override
    public String formatDate(Date date) {
        return taskLogger.formatDate(date);
    }

    @Override
    public String formatMessage(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
        return taskLogger.formatMessage(message, param1, param2, param3, param4, param5, param6);
    }

    @Override
    public int getCurrentLine() {
        return taskLogger.getCurrentLine();
    }

    @Override
    public MirrorLoggerService getMirrorLoggerService() {
        return taskLogger.getMirrorLoggerService();
    }

    /**
     * Reads the wrapped logger's prefix, not the mock's, even though prefix changes go to both.
     */
    @Override
    public String getPrefix() {
        return taskLogger.getPrefix();
    }

    /**
     * This wrapper does not hand the consumer to the mock.
     */
    @Override
    public void ifTypeConversionLoggingEnabled(Consumer<TaskLogger> consumer) {
        taskLogger.ifTypeConversionLoggingEnabled(consumer);
    }

    /**
     * Does not bind a mock; only the no-argument init does.
     */
    @Override
    public void init(Long activityLogId, Long syncId) {
        taskLogger.init(activityLogId, syncId);
    }

    @Override
    public boolean isDebugDeleteStrategyEnabled() {
        return taskLogger.isDebugDeleteStrategyEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return taskLogger.isDebugEnabled();
    }

    @Override
    public boolean isDebugTypeConversionEnabled() {
        return taskLogger.isDebugTypeConversionEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return taskLogger.isTraceEnabled();
    }

    /**
     * The mock gets the same list and source class as the wrapped logger, not any text the wrapped
     * logger derives from them.
     */
    @Override
    public void log(List<String> messages, Class<?> sourceOfLog) {
        taskLogger.log(messages, sourceOfLog);
        getTaskLogger().log(messages, sourceOfLog);
    }

    @Override
    public void log(String message, Class<?> sourceOfLog) {
        taskLogger.log(message, sourceOfLog);
        getTaskLogger().log(message, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, sourceOfLog);
        getTaskLogger().log(message, param1, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, sourceOfLog);
        getTaskLogger().log(message, param1, param2, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, param3, sourceOfLog);
        getTaskLogger().log(message, param1, param2, param3, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, param3, param4, sourceOfLog);
        getTaskLogger().log(message, param1, param2, param3, param4, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, param3, param4, param5, sourceOfLog);
        getTaskLogger().log(message, param1, param2, param3, param4, param5, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, param3, param4, param5, param6, sourceOfLog);
        getTaskLogger().log(message, param1, param2, param3, param4, param5, param6, sourceOfLog);
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, MirrorLogger.MessageType type, Class<?> sourceOfLog) {
        taskLogger.log(message, param1, param2, param3, param4, param5, type, sourceOfLog);
        getTaskLogger().log(message, param1, param2, param3, param4, param5, type, sourceOfLog);
    }

    @Override
    public void log(String message, MirrorLogger.MessageType type, Class<?> sourceOfLog) {
        taskLogger.log(message, type, sourceOfLog);
        getTaskLogger().log(message, type, sourceOfLog);
    }

    @Override
    public void logDebug(String message, Class<?> sourceOfLog) {
        taskLogger.logDebug(message, sourceOfLog);
        getTaskLogger().logDebug(message, sourceOfLog);
    }

    @Override
    public void logDebug(String message, Object param1, Class<?> sourceOfLog) {
        taskLogger.logDebug(message, param1, sourceOfLog);
        getTaskLogger().logDebug(message, param1, sourceOfLog);
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Class<?> sourceOfLog) {
        taskLogger.logDebug(message, param1, param2, sourceOfLog);
        getTaskLogger().logDebug(message, param1, param2, sourceOfLog);
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Object param3, Class<?> sourceOfLog) {
        taskLogger.logDebug(message, param1, param2, param3, sourceOfLog);
        getTaskLogger().logDebug(message, param1, param2, param3, sourceOfLog);
    }

    @Override
    public void logDeletingType(DeleteType deleteType, Class<?> sourceOfLog) {
        taskLogger.logDeletingType(deleteType, sourceOfLog);
        getTaskLogger().logDeletingType(deleteType, sourceOfLog);
    }

    @Override
    public void logError(String message, Class<?> sourceOfLog) {
        taskLogger.logError(message, sourceOfLog);
        getTaskLogger().logError(message, sourceOfLog);
    }

    @Override
    public void logError(String message, Object param1, Class<?> sourceOfLog) {
        taskLogger.logError(message, param1, sourceOfLog);
        getTaskLogger().logError(message, param1, sourceOfLog);
    }

    @Override
    public void logError(String message, Object param1, Object param2, Class<?> sourceOfLog) {
        taskLogger.logError(message, param1, param2, sourceOfLog);
        getTaskLogger().logError(message, param1, param2, sourceOfLog);
    }

    /**
     * Both targets receive the same exception object, the wrapped logger first.
     */
    @Override
    public void logStackTrace(Exception e) {
        taskLogger.logStackTrace(e);
        getTaskLogger().logStackTrace(e);
    }

    @Override
    public void logTrace(String message, Class<?> sourceOfLog) {
        taskLogger.logTrace(message, sourceOfLog);
        getTaskLogger().logTrace(message, sourceOfLog);
    }

    @Override
    public void logTrace(String message, Object param1, Class<?> sourceOfLog) {
        taskLogger.logTrace(message, param1, sourceOfLog);
        getTaskLogger().logTrace(message, param1, sourceOfLog);
    }

    @Override
    public void logTrace(String message, Object param1, Object param2, Class<?> sourceOfLog) {
        taskLogger.logTrace(message, param1, param2, sourceOfLog);
        getTaskLogger().logTrace(message, param1, param2, sourceOfLog);
    }

    @Override
    public void logTraceSysId(RecordRow sncRecord, SysColumns sysColumns, Class<?> sourceOfLog) {
        taskLogger.logTraceSysId(sncRecord, sysColumns, sourceOfLog);
        getTaskLogger().logTraceSysId(sncRecord, sysColumns, sourceOfLog);
    }

    @Override
    public void logTraceSysIdOfRecords(RecordList recordList, SysColumnsList referencedSysColumns, Class<?> source) {
        taskLogger.logTraceSysIdOfRecords(recordList, referencedSysColumns, source);
        getTaskLogger().logTraceSysIdOfRecords(recordList, referencedSysColumns, source);
    }

    @Override
    public void logWarning(String message, Class<?> sourceOfLog) {
        taskLogger.logWarning(message, sourceOfLog);
        getTaskLogger().logWarning(message, sourceOfLog);
    }

    @Override
    public void logWarning(String message, Object param1, Class<?> sourceOfLog) {
        taskLogger.logWarning(message, param1, sourceOfLog);
        getTaskLogger().logWarning(message, param1, sourceOfLog);
    }

    @Override
    public void logWarning(String message, Object param1, Object param2, Class<?> sourceOfLog) {
        taskLogger.logWarning(message, param1, param2, sourceOfLog);
        getTaskLogger().logWarning(message, param1, param2, sourceOfLog);
    }

    /**
     * Wrapped logger first, then the mock: the reverse of pushPrefix, so a push followed by a pop
     * nests the mock outside the wrapped logger on both sides.
     */
    @Override
    public void popPrefix() {
        taskLogger.popPrefix();
        getTaskLogger().popPrefix();
    }

    /**
     * Mock first, then the wrapped logger, unlike the other mirrored calls.
     */
    @Override
    public void pushPrefix(String prefix) {
        getTaskLogger().pushPrefix(prefix);
        taskLogger.pushPrefix(prefix);
    }

    @Override
    public void removePrefix() {
        taskLogger.removePrefix();
        getTaskLogger().removePrefix();
    }

    /**
     * Same nesting as callWithPrefix: the mock's prefix scope wraps the wrapped logger's, and the
     * runnable is handed to the wrapped logger's call.
     */
    @Override
    public void runWithPrefix(String prefix, Runnable runnable) {
        getTaskLogger().runWithPrefix(prefix, () -> taskLogger.runWithPrefix(prefix, runnable));
    }

    /**
     * Both targets get the same prefix, so a later getPrefix, which reads the wrapped logger,
     * matches what a bound mock was given.
     */
    @Override
    public void setPrefix(String prefix) {
        taskLogger.setPrefix(prefix);
        getTaskLogger().setPrefix(prefix);
    }
}
