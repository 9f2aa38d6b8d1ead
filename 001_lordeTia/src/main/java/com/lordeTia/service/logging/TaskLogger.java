/*
 * Contract for a per-task activity logger. Message overloads take a format string, up to six
 * parameters and the class the entry comes from, with debug, trace, warning and error variants
 * plus ones taking an explicit message type. init and finish take the activity-log and
 * synchronization ids. A prefix can be set, pushed, popped or removed, or applied around a block
 * with runWithPrefix and callWithPrefix. Level queries report whether debug, trace,
 * delete-strategy and type-conversion detail is enabled.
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

public interface TaskLogger {
    void log(String message, Class<?> sourceOfLog);
    void log(String message, Object param1, Class<?> sourceOfLog);
    void log(List<String> messages, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Object param3, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Object param3, Object param4, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Class<?> sourceOfLog);
    void logDebug(String message, Class<?> sourceOfLog);
    void logDebug(String message, Object param1, Class<?> sourceOfLog);
    void logDebug(String message, Object param1, Object param2, Class<?> sourceOfLog);
    void logDebug(String message, Object param1, Object param2, Object param3, Class<?> sourceOfLog);
    void logTrace(String message, Class<?> sourceOfLog);
    void logTrace(String message, Object param1, Class<?> sourceOfLog);
    void logTrace(String message, Object param1, Object param2, Class<?> sourceOfLog);
    void log(String message, Object param1, Object param2, Object param3, Object param4, Object param5, MirrorLogger.MessageType type, Class<?> sourceOfLog);
    /**
     * Builds text from a template and six parameters; the capturing implementation answers it from
     * its wrapped logger alone.
     */
    String formatMessage(String message, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6);
    void log(String message, MirrorLogger.MessageType type, Class<?> sourceOfLog);
    void logWarning(String message, Class<?> sourceOfLog);
    void logWarning(String message, Object param1, Class<?> sourceOfLog);
    void logWarning(String message, Object param1, Object param2, Class<?> sourceOfLog);
    void logError(String message, Class<?> sourceOfLog);
    void logError(String message, Object param1, Class<?> sourceOfLog);
    void logError(String message, Object param1, Object param2, Class<?> sourceOfLog);
    void logStackTrace(Exception e);
    /**
     * Takes an explicit message type with neither parameters nor a source class.
     */
    void addLog(final String message, final MirrorLogger.MessageType messageType);
    void logDeletingType(DeleteType deleteType, Class<?> sourceOfLog);
    void finish(Long logId, Long syncId);
    /**
     * Takes the activity log and synchronization ids, unlike the no-argument init of the capturing variant.
     */
    void init(Long activityLogId, Long syncId);
    String formatDate(Date date);
    String formatCountFromActivityLog(long val);
    MirrorLoggerService getMirrorLoggerService();

    String getPrefix();
    void setPrefix(String prefix);
    /**
     * In the capturing implementation, set, push, pop and remove each reach both the wrapped
     * logger and the thread's mock.
     */
    void pushPrefix(String prefix);
    void popPrefix();
    void removePrefix();
    boolean isDebugEnabled();
    boolean isTraceEnabled();
    boolean isDebugDeleteStrategyEnabled();
    boolean isDebugTypeConversionEnabled();
    /**
     * The capturing implementation passes this consumer only to its wrapped logger and not to the
     * mock.
     */
    void ifTypeConversionLoggingEnabled(Consumer<TaskLogger> consumer);
    void logTraceSysId(RecordRow sncRecord, SysColumns sysColumns, Class<?> sourceOfLog);
    void logTraceSysIdOfRecords(RecordList recordList, SysColumnsList referencedSysColumns, Class<?> source);
    /**
     * The capturing implementation nests these calls: the mock's prefix call wraps the wrapped
     * logger's, and the wrapped logger's call is the one handed the caller's block.
     */
    void runWithPrefix(String prefix, Runnable runnable);
    <T> T callWithPrefix(String prefix, Supplier<T> callable);

    int getCurrentLine();
}
