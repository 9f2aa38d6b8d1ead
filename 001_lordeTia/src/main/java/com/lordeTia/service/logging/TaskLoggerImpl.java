/*
 * Routes task log messages to two places: the SLF4J logger of the calling class, and the job's log
 * store through MirrorLoggerService. Every typed entry point turns "{}" placeholders into "%s",
 * formats up to six parameters with formatMessage, and hands the text to log(String, MessageType,
 * Class). That method adds the current prefix from TaskLoggerPrefixHolder and tags the SLF4J line
 * with the sync id from MirrorJobDataHolder. It stores DEBUG and TRACE entries only when the job's
 * or the system's log level allows them. Prefixes are kept in a stack that runWithPrefix and
 * callWithPrefix push and pop around a block of work.
 */
package com.lordeTia.service.logging;

import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.MirrorJobOptions;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerHolder;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.util.lang.ExceptionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Implementation of TaskLogger interface which is used for actions related to task / job logging.
 */
@Component
public class TaskLoggerImpl implements TaskLogger {

    /**
     * Two SLF4J placeholders: the first takes the sync id (0 when unknown) and the second the
     * prefixed message.
     */
    private static final String LOG_TEXT = "[SyncId={}], {}";
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Matches the literal two-character sequence "{}" so it can be rewritten into a String.format
     * specifier.
     */
    private static final Pattern REGEX_REPLACE_JAVA_PROPERTIES_LIKE_PLACEHOLDERS = Pattern.compile("\\{}");
    /**
     * quoteReplacement makes replaceAll insert "%s" as plain text rather than reading it as a
     * group reference.
     */
    private static final String REGEX_REPLACE_JAVA_PROPERTIES_LIKE_PLACEHOLDERS_REPLACEMENT = Matcher.quoteReplacement("%s");

    /**
     * Receives the stored log lines, and also opens and closes a log through init and finish.
     */
    @Autowired
    private MirrorLoggerService mirrorLoggerService;

    /**
     * Gives the current job's data, which holds the sync entity id and the options that can set
     * the log level.
     */
    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    /**
     * Holds the prefix stack that log adds to the front of every message.
     */
    @Autowired
    private TaskLoggerPrefixHolder taskLoggerPrefixHolder;

    /**
     * Turns DeleteType keys into readable strategy names for logDeletingType.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * LogLevel settings.
     */
    @Autowired
    private LogLevelSettings logLevelSettings;

    @Override
    public void log(final String message, final Object param1, final Class<?> clazz) {
        // Example: ("Copied {} rows", 42) gives "Copied 42 rows", and String.format ignores the
        // five unused null arguments.
        log(formatMessage(message, param1, null, null, null, null, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Class<?> clazz) {
        log(formatMessage(message, null, null, null, null, null, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, null, null, null, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Object param3, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, null, null, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Object param3, final Object param4, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, param4, null, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Object param3, final Object param4, final Object param5, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, param4, param5, null), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Object param3, final Object param4, final Object param5, final Object param6, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, param4, param5, param6), MirrorLogger.MessageType.NORMAL, clazz);
    }

    @Override
    public void log(final List<String> messages, final Class<?> clazz) {
        // Each entry goes through formatMessage with no parameters, so any "{}" in it prints as
        // "-"; for example "a {} b" becomes "a - b".
        for (String message : messages) {
            log(message, clazz);
        }
    }


    @Override
    public void logDebug(final String message, final Class<?> clazz) {
        log(formatMessage(message, null, null, null, null, null, null), MirrorLogger.MessageType.DEBUG, clazz);
    }

    @Override
    public void logDebug(final String message, final Object param1, final Class<?> clazz) {
        log(formatMessage(message, param1, null, null, null, null, null), MirrorLogger.MessageType.DEBUG, clazz);
    }

    @Override
    public void logDebug(final String message, final Object param1, final Object param2, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, null, null, null, null), MirrorLogger.MessageType.DEBUG, clazz);
    }

    @Override
    public void logDebug(final String message, final Object param1, final Object param2, final Object param3, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, null, null, null), MirrorLogger.MessageType.DEBUG, clazz);
    }


    @Override
    public void logTrace(final String message, final Class<?> clazz) {
        log(formatMessage(message, null, null, null, null, null, null), MirrorLogger.MessageType.TRACE, clazz);
    }

    @Override
    public void logTrace(final String message, final Object param1, final Class<?> clazz) {
        log(formatMessage(message, param1, null, null, null, null, null), MirrorLogger.MessageType.TRACE, clazz);
    }

    @Override
    public void logTrace(final String message, final Object param1, final Object param2, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, null, null, null, null), MirrorLogger.MessageType.TRACE, clazz);
    }

    @Override
    public void log(final String message, final Object param1, final Object param2, final Object param3, final Object param4, final Object param5, final MirrorLogger.MessageType messageType, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, param3, param4, param5, null), messageType, clazz);
    }

    /**
     * Formats log message, substitutes params as additional placeholders in log message.
     */
    @Override
    public String formatMessage(String message, final Object param1, final Object param2, final Object param3, final Object param4, final Object param5, final Object param6) {
        // String.format uses only as many arguments as the message has specifiers, so unused
        // trailing nulls do no harm. A seventh "{}" has no argument, which throws and leads to the
        // fallback below.
        try {
            if (message == null) {
                return message;
            }
            // convert {} placeholder style to String.format placeholder %s style
            message = replaceJavaPropertiesLikePlaceholders(message);
            // Every parameter passes through formatParam first, so null prints as "-" and a Date
            // prints as "yyyy-MM-dd HH:mm:ss".
            return String.format(message, formatParam(param1), formatParam(param2), formatParam(param3), formatParam(param4), formatParam(param5), formatParam(param6));
        } catch (Exception e) {
            // Fallback: stringify each param on its own, tolerating failures in formatParam().
            Function<Object, String> paramLogger = param -> {
                // Reached when the format string and the arguments do not match. For example,
                // "Rows: %d" with "abc" throws IllegalFormatConversionException and gives "Rows:
                // %d, params: abc, -, -, -, -, -".
                try {
                    Object formattedParam = formatParam(param);
                    // An override of formatParam could return null, and this maps it to an empty
                    // string; List.of below rejects null elements.
                    return formattedParam == null ? "" : formattedParam.toString();
                } catch (Exception paramLoggerEx) {
                    return param == null ? "" : param.toString();
                }
            };
            var params = List.of(paramLogger.apply(param1), paramLogger.apply(param2), paramLogger.apply(param3), paramLogger.apply(param4), paramLogger.apply(param5), paramLogger.apply(param6));

            // By this point message already has "%s" in place of each "{}", so that form is what
            // shows before the parameter list.
            return message + ", params: " + String.join(", ", params);
        }
    }

    /**
     * Change all placeholders in Java Properties-like style to String.format style.
     * Example: "{}" will be changed to "%s"
     *
     * @param str string to add the placeholders, like "Hi, {}!"
     * @return replaced String, like "Hi, %s!"
     */
    private String replaceJavaPropertiesLikePlaceholders(String str) {
        // Only the exact "{}" is replaced. Text such as "{0}" or "{ }" stays unchanged, while a
        // bare "%" left in the message can make String.format throw.
        return REGEX_REPLACE_JAVA_PROPERTIES_LIKE_PLACEHOLDERS.matcher(str).replaceAll(REGEX_REPLACE_JAVA_PROPERTIES_LIKE_PLACEHOLDERS_REPLACEMENT);
    }

    /**
     * Allow date formatting.
     */
    protected Object formatParam(Object param) {
        // "-" stands in for null so a missing value is visible in the log text; formatDate is
        // never called with null.
        if (param == null) {
            return "-";
        }
        if (param instanceof Date) {
            return formatDate((Date) param);
        }
        // Any other type goes to String.format unchanged, so "%s" calls its toString().
        return param;
    }

    @Override
    public void log(final String message, final MirrorLogger.MessageType type, final Class<?> clazz) {
        // Every message goes to SLF4J at debug level, whatever its type. The job log store
        // receives it only if it passes the level filter below.
        String modifiedMessage = message;

        // The prefix is added before both outputs, so the SLF4J line and the stored line show the
        // same text.
        if (taskLoggerPrefixHolder != null) {
            modifiedMessage = taskLoggerPrefixHolder.getPrefix() + modifiedMessage;
        }

        // find sync ID
        MirrorJobData mirrorJobData = mirrorJobDataHolder.get();
        if (mirrorJobData != null && mirrorJobData.getSync() != null) {
            log(modifiedMessage, mirrorJobData.getSync().getEntityId(), clazz);
        } else {
            // 0L stands in as the sync id when no job data or sync is set; SLF4J output still
            // happens.
            log(modifiedMessage, 0L, clazz); // unknown sync id
        }

        // The level is resolved after the SLF4J call because it only controls what is stored.
        LogLevel logLevel = getLogLevel(mirrorJobData);

        // debug and trace messages are stored only if enabled by the log level
        if (type != MirrorLogger.MessageType.DEBUG && type != MirrorLogger.MessageType.TRACE
                || type == MirrorLogger.MessageType.DEBUG && LogLevel.isDebugEnabled(logLevel)
                || type == MirrorLogger.MessageType.TRACE && LogLevel.isTraceEnabled(logLevel)) {
            // NORMAL, WARNING and ERROR are always stored. For example, a DEBUG message is stored
            // only if LogLevel.isDebugEnabled accepts the resolved level.
            addLog(modifiedMessage, type);
        }
    }

    /**
     * A level set in the job options takes priority; otherwise the SYSTEM entry from
     * LogLevelSettings is used.
     */
    private LogLevel getLogLevel(MirrorJobData mirrorJobData) {
        // find out what is a log debug level
        if (mirrorJobData != null) {
            MirrorJobOptions options = mirrorJobData.getOptions();
            if (options != null && options.getLogLevel() != null) {
                return options.getLogLevel();
            }
        }
        return logLevelSettings.getLogLevel(LogLevel.SYSTEM);
    }

    @Override
    public void logWarning(final String message, final Class<?> clazz) {
        // This one-argument form skips formatMessage, so "{}" and "%" stay literal, unlike
        // logError(String, Class).
        log(message, MirrorLogger.MessageType.WARNING, clazz);
    }

    @Override
    public void logWarning(final String message, final Object param1, final Class<?> clazz) {
        log(formatMessage(message, param1, null, null, null, null, null), MirrorLogger.MessageType.WARNING, clazz);
    }

    @Override
    public void logWarning(final String message, final Object param1, final Object param2, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, null, null, null, null), MirrorLogger.MessageType.WARNING, clazz);
    }

    public void logDebug(final String message, final MirrorJobData mirrorJobData, final Class<?> clazz) {
        // The text is passed unformatted and the mirrorJobData argument is not read; the level is
        // still resolved from MirrorJobDataHolder inside log.
        log(message, MirrorLogger.MessageType.DEBUG, clazz);
    }

    @Override
    public void logError(final String message, final Class<?> clazz) {
        log(formatMessage(message, null, null, null, null, null, null), MirrorLogger.MessageType.ERROR, clazz);
    }

    @Override
    public void logError(final String message, final Object param1, final Class<?> clazz) {
        log(formatMessage(message, param1, null, null, null, null, null), MirrorLogger.MessageType.ERROR, clazz);
    }

    @Override
    public void logError(final String message, final Object param1, final Object param2, final Class<?> clazz) {
        log(formatMessage(message, param1, param2, null, null, null, null), MirrorLogger.MessageType.ERROR, clazz);
    }

    @Override
    public void logStackTrace(Exception e) {
        // Goes straight to the store as ERROR, with no prefix, no SLF4J line and no level check.
        addLog(ExceptionUtils.getStackTrace(e), MirrorLogger.MessageType.ERROR);
    }

    @Override
    public void addLog(final String message, final MirrorLogger.MessageType type) {
        // The lowest-level store call: it adds no prefix, writes no SLF4J line and does no level
        // filtering. Callers that want those must go through log.
        mirrorLoggerService.logMessage(message, type);
    }

    /**
     * Log message to common logger.
     */
    private void log(final String message, final Long synchronizationId, final Class<?> clazz) {
        // The logger is looked up per call from the caller's class, so the output appears under
        // that class's category.
        Logger log = LoggerFactory.getLogger(clazz);
        log.debug(LOG_TEXT, synchronizationId, message);
    }

    public void setMirrorLoggerService(MirrorLoggerService mirrorLoggerService) {
        this.mirrorLoggerService = mirrorLoggerService;
    }

    @Override
    public MirrorLoggerService getMirrorLoggerService() {
        return mirrorLoggerService;
    }

    @Override
    public void logDeletingType(final DeleteType deleteType, final Class<?> clazz) {
        // A null strategy is looked up with an empty key. Because getMessage is called with no
        // default message, a key missing from the MessageSource throws NoSuchMessageException.
        String key = deleteType != null ? deleteType.getKey() : "";
        String type = messageSource.getMessage(key, null, Locale.ENGLISH);
        log("Using " + type + " deleting strategy.", clazz);
    }

    @Override
    public void finish(Long logId, Long syncId) {
        // Delegates to MirrorLoggerService.finish with the same log and sync ids used by init.
        mirrorLoggerService.finish(logId, syncId);
    }

    @Override
    public void init(Long activityLogId, Long syncId) {
        // Delegates to MirrorLoggerService.init, which is given the activity log id and the sync
        // id.
        mirrorLoggerService.init(activityLogId, syncId);
    }

    @Override
    public String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call because SimpleDateFormat is not thread-safe
        // and no instance is shared.
        return new SimpleDateFormat(LOG_DATE_FORMAT).format(date);
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public String getPrefix() {
        return taskLoggerPrefixHolder.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) {
        taskLoggerPrefixHolder.set(prefix);
    }

    @Override
    public void pushPrefix(String prefix) {
        taskLoggerPrefixHolder.push(prefix);
    }

    @Override
    public void popPrefix() {
        taskLoggerPrefixHolder.pop();
    }

    @Override
    public void removePrefix() {
        taskLoggerPrefixHolder.remove();
    }

    @Override
    public boolean isDebugEnabled() {
        // Unlike getLogLevel, there is no fallback to system settings: job data and its options
        // must be present, or the chained calls throw NullPointerException.
        return LogLevel.isDebugEnabled(mirrorJobDataHolder.get().getOptions().getLogLevel());
    }

    @Override
    public boolean isTraceEnabled() {
        return LogLevel.isTraceEnabled(mirrorJobDataHolder.get().getOptions().getLogLevel());
    }

    @Override
    public boolean isDebugDeleteStrategyEnabled() {
        // True only while a delete strategy is running and the job options turn on delete-strategy
        // logging.
        return mirrorJobDataHolder.get().isDeleteStrategyRunning() && mirrorJobDataHolder.get().getOptions().isDeleteStrategyLogging();
    }

    @Override
    public boolean isDebugTypeConversionEnabled() {
        // Comes from the global LogLevelSettings, not from the job options.
        return logLevelSettings.debugTypeConversionEnabled();
    }

    @Override
    public void ifTypeConversionLoggingEnabled(Consumer<TaskLogger> consumer) {
        // The consumer runs only when the flag is on, so any costly message building inside it is
        // skipped otherwise.
        if (isDebugTypeConversionEnabled()) {
            consumer.accept(this);
        }
    }

    @Override
    public void logTraceSysId(final RecordRow recordRow, final SysColumns sysColumns, final Class<?> clazz) {
        // Depends on isTraceEnabled, so it has the same need for job data and options to be set.
        if (isTraceEnabled()) {
            try {
                // Only checks whether the row has a column named by getSysIdColumnName.
                if (recordRow.containsColumn(sysColumns.getSysIdColumnName())) {
                    logTrace("SysId (%s): %s", sysColumns.getSysIdColumnName(), getClass());
                } else {
                    logTrace("Not found SysId (%s) column.", sysColumns.getSysIdColumnName(), getClass());
                }
            } catch (Exception e) {
                // Any exception from the row lookup is turned into a trace entry instead of being
                // thrown to the caller.
                logTrace("Failed to log SysId column.", ExceptionUtils.getConcatenatedMessages(e), getClass());
            }
        }
    }

    @Override
    public void logTraceSysIdOfRecords(final RecordList records, final SysColumnsList sysColumnsList, final Class<?> clazz) {
        if (isTraceEnabled()) {
            try {
                // Logs one trace entry per SysColumns entry, listing that column's values across
                // all records as CSV.
                for (SysColumns sysColumns : sysColumnsList) {
                    logTrace("SysIds (%s): %s", sysColumns.getSysIdColumnName(), records.getValuesOfColumnsAsCsv(sysColumns.getSysIdColumnName()), getClass());
                }
            } catch (Exception e) {
                logTrace("Failed to log SysIds: %s", ExceptionUtils.getConcatenatedMessages(e), getClass());
            }
        }
    }

    @Override
    public String formatCountFromActivityLog(long count) {
        // -1 is the value for an unknown count and prints as the word "unknown".
        if (count == -1L) {
            return "unknown";
        }
        // "%,d" groups digits by the default locale, so 1234567 prints as "1,234,567" in an
        // English locale.
        return String.format("%,d", count);
    }

    @Override
    public void runWithPrefix(String prefix, Runnable runnable) {
        // The pop is in finally, so the prefix stack is restored even when the runnable throws.
        try {
            pushPrefix(prefix);
            runnable.run();
        } finally {
            popPrefix();
        }
    }

    @Override
    public <T> T callWithPrefix(String prefix, Supplier<T> supplier) {
        // Same push and pop order as runWithPrefix, but it returns the supplier's result after the
        // pop has run.
        try {
            pushPrefix(prefix);
            return supplier.get();
        } finally {
            popPrefix();
        }
    }

    @Override
    public int getCurrentLine() {
        // Reads the line count from the logger that MirrorLoggerHolder returns, not from this
        // class.
        return MirrorLoggerHolder.get().getLinesLogged();
    }

}
