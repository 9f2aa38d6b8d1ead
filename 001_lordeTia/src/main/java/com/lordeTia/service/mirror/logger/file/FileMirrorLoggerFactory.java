package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerFactory;

import java.util.Date;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Creates instances of {@link FileMirrorLogger} supposed to be used for logging messages during mirror runs.
 *
 */
@Component
public class FileMirrorLoggerFactory implements MirrorLoggerFactory {

    public static final String FILE_APPENDER_NAME = "fileMirrorAppender";

    private static final NoopErrorHandler NOOP_ERROR_HANDLER = new NoopErrorHandler();
    /**
     * Sync comes first, then log: sync 7 and log 42 give "sync7-log42", the key used to lease,
     * look up and return the logger name.
     */
    public static final String ID_PATTERN = "sync%s-log%s";

    private static final AppenderRef[] EMPTY_APPENDER_REF_ARRAY = new AppenderRef[0];

    /**
     * The default layout starts each line with the level, which FileMirrorLogReader relies on when
     * it picks lines starting with "ERROR".
     */
    @Value("${lordeTia.activityLog.layoutPattern:%p: %d{yyyy-MM-dd HH:mm:ss} - %m%n}")
    private String fileAppenderPattern;

    @Autowired
    private FileLogLocator fileLogLocator;

    @Autowired
    private LoggerNameRepository loggerNameRepository;

    /**
     * Built once and shared by every appender; it is only initialized from create, inside
     * synchronized(this).
     */
    private PatternLayout patternLayout;

    /**
     * {@inheritDoc}
     */
    @Override
    public FileMirrorLogger create(Long logId, Long syncId) {
        // by putting the entire method in synchronized block we are making sure
        // that common resources are used only by one thread at the time
        // common resources: loggerNameRepository, LoggerContext
        synchronized (this) {
            // The leased name, not the id, names the log4j logger. FileMirrorLogger gets the same
            // name, so its messages reach this appender.
            String loggerName = loggerNameRepository.leaseLoggerName(getId(syncId, logId));
            String fileAppenderName = getFileAppenderName(syncId, logId);

            // Create a new file appender and add to the logger configuration.
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration config = ctx.getConfiguration();
            final FileAppender.Builder<?> fileAppenderBuilder = FileAppender.newBuilder();
            // The path uses the current month, and the file is opened when the appender starts.
            fileAppenderBuilder.withFileName(fileLogLocator.getFileLocation(logId, syncId, new Date()));
            fileAppenderBuilder.setLayout(getPatternLayout());
            fileAppenderBuilder.setName(fileAppenderName);
            final FileAppender fileAppender = fileAppenderBuilder.build();
            // Adding the appender to the configuration does not start it, so it is started here.
            fileAppender.start();
            config.addAppender(fileAppender);

            // Create the appender config and add to the logger.
            LoggerConfig loggerConfig = LoggerConfig
                    .newBuilder()
                    .withLoggerName(loggerName)
                    .withAdditivity(false)
                    .withLevel(Level.ALL)
                    .withIncludeLocation("")
                    .withRefs(EMPTY_APPENDER_REF_ARRAY)
                    .withConfig(config)
                    .build();

            // With additivity off and level ALL, every message goes only to this file appender.
            config.addLogger(loggerName, loggerConfig);
            loggerConfig.addAppender(fileAppender, null, null);
            // Without updateLoggers, existing Logger instances keep their previous configuration
            // and never see the new appender.
            ctx.updateLoggers(config);

            return new FileMirrorLogger(loggerName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(Long logId, Long syncId) {
        // by putting the entire method in synchronized block we are making sure
        // that common resources are used only by one thread at the time
        // common resources: loggerNameRepository, LoggerContext
        synchronized (this) {
            String id = getId(syncId, logId);
            try {
                String loggerName = loggerNameRepository.getLeasedLoggerName(id);
                // An unknown id returns early, and the finally block still calls returnLoggerName.
                if (loggerName == null) {
                    return;
                }

                final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                final Configuration config = ctx.getConfiguration();
                LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
                // The logger is removed from the configuration first, while loggerConfig still
                // holds the appenders for the loop below.
                config.removeLogger(loggerName);
                for (Appender appender : loggerConfig.getAppenders().values()) {
                    // just make sure
                    appender.stop();

                    // replace the error handler with a noop one to suppress
                    // "Unable to write to stream" errors of the stopped appender
                    appender.setHandler(NOOP_ERROR_HANDLER);

                    // fully remove appender configuration
                    loggerConfig.removeAppender(appender.getName());
                    ((AbstractConfiguration) config).removeAppender(appender.getName());
                }
                ctx.updateLoggers(config);
            } finally {
                // release the logger name
                loggerNameRepository.returnLoggerName(id);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<MirrorLogger> getActiveLogger(Long logId, Long syncId) {
        // Reads the lease under the same lock as create and close.
        synchronized (this) {
            final String loggerName = loggerNameRepository.getLeasedLoggerName(getId(syncId, logId));
            if (loggerName == null) {
                return Optional.empty();
            }

            // A new wrapper on each call, so its line count starts at zero and is not shared with
            // the instance from create.
            return Optional.of(new FileMirrorLogger(loggerName));
        }
    }

    private String getFileAppenderName(Long syncId, Long logId) {
        // For example, "fileMirrorAppendersync7-log42".
        return FILE_APPENDER_NAME + getId(syncId, logId);
    }

    private String getId(Long syncId, Long logId) {
        return String.format(ID_PATTERN, syncId, logId);
    }

    private PatternLayout getPatternLayout() {
        // lazy initialization
        if (patternLayout == null) {
            final PatternLayout.Builder patternLayoutBuilder = PatternLayout.newBuilder();
            patternLayoutBuilder.withPattern(fileAppenderPattern);

            patternLayout = patternLayoutBuilder.build();
        }

        return patternLayout;
    }

    /**
     * See remark in {@link FileMirrorLoggerFactory#close(Long, Long)}.
     */
    private final static class NoopErrorHandler implements ErrorHandler {

        @Override
        public void error(String msg) {
            // noop
        }

        @Override
        public void error(String msg, Throwable t) {
            // noop
        }

        @Override
        public void error(String msg, LogEvent event, Throwable t) {
            // noop
        }
    }
}
