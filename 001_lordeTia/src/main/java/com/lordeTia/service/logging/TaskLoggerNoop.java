/*
 * Satisfies TaskLogger while discarding every message, for callers that need a logger but no
 * output. The class holds no state, so the single INSTANCE can be shared. All log, debug, trace,
 * warning and error calls, the lifecycle calls and the prefix setters do nothing, and every level
 * check reports false. The methods that must produce a value still do: formatMessage formats its
 * input, runWithPrefix and callWithPrefix run their argument, and the remaining helpers return
 * fixed values.
 */
package com.lordeTia.service.logging;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.logger.MirrorLoggerServiceNoop;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TaskLoggerNoop implements TaskLogger {

    /**
     * A shared instance; TypeConversionLogger also uses a TaskLoggerNoop as its taskLogger until
     * one is injected.
     */
    public static final TaskLogger INSTANCE = new TaskLoggerNoop();

    @Override
    public void log(String message, Class<?> clazz) {
    
    }

    @Override
    public void log(String message, Object param1, Class<?> clazz) {
    
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Class<?> clazz) {
    
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Class<?> clazz) {

    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Class<?> clazz) {
    
    }

    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Class<?> clazz) {
    
    }

    @Override
    public void log(List<String> messages, Class<?> clazz) {

    }

    @Override
    public void logDebug(String message, Object param1, Class<?> clazz) {
    
    }

    @Override
    public void logDebug(String message, Class<?> clazz) {
    
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Class<?> clazz) {
    
    }

    @Override
    public void logDebug(String message, Object param1, Object param2, Object param3, Class<?> clazz) {
    
    }

    @Override
    public void logTrace(String message, Class<?> clazz) {
    
    }

    @Override
    public void logTrace(String message, Object param1, Class<?> clazz) {
    
    }

    @Override
    public void logTrace(String message, Object param1, Object param2, Class<?> clazz) {
    
    }

    @Override
    public void log(String message, Object param1, Object param2, Class<?> clazz) {
    
    }

    /**
     * Ignores the message type as well as the text, so the delegating overload below records
     * nothing either.
     */
    @Override
    public void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, MirrorLogger.MessageType messageType, Class<?> clazz) {
    
    }

    /**
     * Still formats with String.format, so callers that use the returned text get a real result
     * even though nothing is logged. The template must use % specifiers.
     */
    @Override
    public String formatMessage(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
        return String.format(message, param1, param2, param3, param4, param5, param6);
    }

    /**
     * Passes five nulls to the eight-argument overload above, which discards them.
     */
    @Override
    public void log(String message, MirrorLogger.MessageType type, Class<?> clazz) {
        log(message, null, null, null, null, null, type, clazz);
    }

    @Override
    public void logWarning(String message, Class<?> clazz) {
    
    }

    @Override
    public void logWarning(String message, Object param1, Class<?> clazz) {
    
    }

    @Override
    public void logWarning(String message, Object param1, Object param2, Class<?> clazz) {
    
    }

    @Override
    public void logError(String message, Class<?> clazz) {
    
    }

    @Override
    public void logError(String message, Object param1, Class<?> clazz) {
    
    }

    @Override
    public void logError(String message, Object param1, Object param2, Class<?> clazz) {
    
    }

    @Override
    public void logStackTrace(Exception e) {
    
    }

    @Override
    public void addLog(String message, MirrorLogger.MessageType type) {
    
    }

    @Override
    public void logDeletingType(DeleteType deleteType, Class<?> clazz) {
    
    }

    @Override
    public void init(Long activityLogId, Long syncId) {
    
    }

    @Override
    public void finish(Long logId, Long syncId) {
    
    }

    /**
     * Returns an empty string without reading date, so a null date is accepted.
     */
    @Override
    public String formatDate(Date date) {
        return "";
    }

    /**
     * Returns null rather than any text form of count.
     */
    @Override
    public String formatCountFromActivityLog(long count) {
        return null;
    }

    /**
     * Returns a fresh no-op service on each call.
     */
    @Override
    public MirrorLoggerService getMirrorLoggerService() {
        return new MirrorLoggerServiceNoop();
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

    /**
     * Reports false, so callers that check a level before building a message skip that work.
     */
    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isDebugDeleteStrategyEnabled() {
        return false;
    }

    @Override
    public boolean isDebugTypeConversionEnabled() {
        return false;
    }

    /**
     * Never runs the consumer, so type-conversion log lines are never even built.
     */
    @Override
    public void ifTypeConversionLoggingEnabled(Consumer<TaskLogger> consumer) {

    }

    @Override
    public void logTraceSysId(RecordRow recordRow, SysColumns sysColumns, Class<?> clazz) {
    
    }

    @Override
    public void logTraceSysIdOfRecords(RecordList records, SysColumnsList sysColumnsList, Class<?> clazz) {

    }

    /**
     * Ignores the prefix but still runs the body, so wrapping code in a prefix never skips it.
     */
    @Override
    public void runWithPrefix(String prefix, Runnable runnable) {
        runnable.run();
    }

    /**
     * Returns the supplier's result unchanged, including null.
     */
    @Override
    public <T> T callWithPrefix(String prefix, Supplier<T> supplier) {
        return supplier.get();
    }

    @Override
    public int getCurrentLine() {
        return 0;
    }
}
