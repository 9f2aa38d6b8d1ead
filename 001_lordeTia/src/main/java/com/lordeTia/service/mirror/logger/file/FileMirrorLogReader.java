/*
 * Reads the per-run activity log files that FileLogLocator places and turns them into LogContent
 * results with a status: OK, ONLY_PORTION, NOT_FOUND or NOT_READABLE. Every public method first
 * resolves the file path from the entity's id, its synchronization's id and its start date. A tail
 * view reads backward from the end up to a line limit; with an offset, the read goes to
 * OffsetFileReader instead. A failure summary prefers the ERROR and "Caused by:" lines and
 * otherwise falls back to the raw tail. grep collects the lines that match each pattern.
 */
package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;
import com.lordeTia.service.mirror.logger.LogContent;
import com.lordeTia.service.mirror.logger.LogContentStatus;
import com.lordeTia.service.mirror.logger.MirrorLogReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Allows to read a listed synchronization log entity.
 *
 */
@Component
public class FileMirrorLogReader implements MirrorLogReader {

    /**
     * Under FileMirrorLoggerFactory's default layout "%p: ...", error records begin with their
     * level. "Caused by:" lines come from stack traces.
     */
    private static final String ERROR_STARTS_WITH_LEVEL = "ERROR";
    private static final String ERROR_STARTS_WITH_CAUSED_BY = "Caused by:";

    @Autowired
    private FileLogLocator fileLogLocator;

    /**
     * The default of 500 applies only to getLogContent. getFailureReason takes its limit from the
     * caller.
     */
    @Value("${lordeTia.activityLog.maxShownNumberLines:500}")
    private Integer limit;

    private final Logger logger = LoggerFactory.getLogger(FileMirrorLogReader.class);

    private final LogLineFormatter logLineFormatter = new LogLineFormatter();

    @Autowired
    private OffsetFileReader offsetFileReader;

    /**
     * Gets content of log identified by <code>activityLogEntity</code> instance ID.
     *
     * @param activityLogEntity entity holding info about log
     * @param startLine         offset
     * @return LogContent object filled with the content, status selected depending on file presence/size
     */
    @Override
    public LogContent getLogContent(ActivityLogEntity activityLogEntity, Optional<Integer> startLine) {
        return getLogContent(activityLogEntity, limit, startLine, false);
    }

    private LogContent getLogContent(ActivityLogEntity activityLogEntity, Integer lineLimit, Optional<Integer> startLine, boolean rawContent) {
        Assert.notNull(activityLogEntity, "'activityLogEntity' cannot be null");

        String fileLocation = getFileLocation(activityLogEntity);

        ReversedLinesFileReader reversedLinesFileReader = null;
        try {
            // first, determine whenever the file exists and can be read
            File file = new File(fileLocation);
            // A missing file is reported as a status, not as an exception, and no reader is
            // opened.
            if (!file.exists()) {
                return new LogContent(null, LogContentStatus.NOT_FOUND);
            }

            // An offset bypasses the backward tail read completely.
            if (startLine.isPresent()) {
                return offsetFileReader.readFile(file, startLine.get(), lineLimit);
            }

            reversedLinesFileReader = ReversedLinesFileReader.builder()
                    .setFile(file)
                    .setCharset(StandardCharsets.UTF_8)
                    .setBufferSize(4096)
                    .get();
            // The finally block closes the reader whether this returns normally or throws.
            return getFilledLogContent(reversedLinesFileReader, lineLimit, rawContent);
        } catch (IOException e) {
            // An IOException from opening or reading gives NOT_READABLE with null content.
            return new LogContent(null, LogContentStatus.NOT_READABLE);
        } finally {
            try {
                if (reversedLinesFileReader != null) {
                    reversedLinesFileReader.close();
                }
            } catch (IOException e) {
                // A failure to close is only logged, so the result already computed is still
                // returned.
                logger.error("Can't close buffered reader on path '{}'. File has been probably deleted while reading. Exception message is: {}", fileLocation, e.getMessage());
            }
        }
    }

    private String getFileLocation(ActivityLogEntity activityLogEntity) {
        return fileLogLocator.getFileLocation(
                activityLogEntity.getEntityId(),
                activityLogEntity.getSynchronization().getEntityId(),
                activityLogEntity.getStartDate());
    }

    /**
     * Collects up to lineLimit lines from the end, newest first. One extra read tells whether
     * older lines remain. Example with limit 3 and lines L1 to L5: it reads L5, L4 and L3; the
     * next read returns L2, which is not null, so the status is ONLY_PORTION and the text covers
     * L3 to L5 in file order.
     */
    private LogContent getFilledLogContent(ReversedLinesFileReader reversedLinesFileReader, Integer lineLimit, boolean rawContent) throws IOException {
        int lineCounter = 0;
        String currentLine = reversedLinesFileReader.readLine();
        var lines = new ArrayList<String>();

        // With a lineLimit of 0, nothing is kept, and any non-empty file reports ONLY_PORTION.
        while (lineCounter < lineLimit && currentLine != null) {
            lines.add(currentLine);
            currentLine = reversedLinesFileReader.readLine();
            lineCounter++;
        }

        LogContentStatus status = LogContentStatus.OK;
        // if there are lines more than lineLimit, set status to LogContentStatus.ONLY_PORTION
        if (currentLine != null) {
            status = LogContentStatus.ONLY_PORTION;
        }

        var content = new StringBuilder();
        // finally format messages and write it to result
        for (int i = lines.size() - 1; i >= 0; i--) {
            var line = lines.get(i);
            if (rawContent) {
                content.append(line);
                // Raw lines are joined with "\n" and get no trailing newline.
                if (i > 0) {
                    content.append("\n");
                }
            } else {
                logLineFormatter.appendFormatted(content, line);
            }
        }
        return new LogContent(content.toString(), status);
    }

    /**
     * Gets content of log identified by <code>activityLogEntity</code> instance ID.
     *
     * @param activityLogEntity entity holding info about log
     * @param logName           identifier of downloadable file
     * @return DownloadableLogContent object filled with the content
     */
    @Override
    public DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLogEntity, String logName) {
        Assert.notNull(activityLogEntity, "'activityLogEntity' cannot be null");

        String fileLocation = getFileLocation(activityLogEntity);

        try {
            // File.length gives 0 for a missing file, and the stream below then throws
            // FileNotFoundException.
            Long lenght = new File(fileLocation).length();
            FileInputStream fileInputStream = new FileInputStream(fileLocation);
            // The stream is returned open; it's closed wherever DownloadableLogContent is
            // consumed, not here.
            return new DownloadableLogContent(fileInputStream, logName, lenght);
        } catch (FileNotFoundException e) {
            return new DownloadableLogContent(null, logName, 0L);
        }
    }

    /**
     * Gets content excerpt with reason of mirror failure.
     *
     * @param activityLogEntity entity holding info about log
     * @param lineLimit         max number of loaded lines
     * @return LogContent object filled with the content, status selected depending on file presence/size
     */
    @Override
    public LogContent getFailureReason(ActivityLogEntity activityLogEntity, Integer lineLimit) {
        // getErrors returns null only when the file exists and holds no error lines. A missing or
        // unreadable file returns its status directly and skips the tail fallback.
        LogContent logContent = getErrors(activityLogEntity);
        if (logContent == null) {
            // The fallback is raw, joined with "\n" and left unformatted, so it reads like the
            // error excerpt.
            logContent = getLogContent(activityLogEntity, lineLimit, Optional.empty(), true);
        }
        return logContent;
    }

    @Override
    public Map<String, LogContent> grep(ActivityLogEntity activityLogEntity, List<String> regexps) {
        // Null or empty patterns give an empty map, and the file is never touched.
        if (regexps == null || regexps.isEmpty()) {
            return new HashMap<>();
        }
        String fileLocation = getFileLocation(activityLogEntity);
        File file = new File(fileLocation);
        if (!file.exists()) {
            var map = new HashMap<String, LogContent>();
            // Every requested pattern still gets an entry, so callers can look up each key.
            for (var regexp : regexps) {
                map.put(regexp, new LogContent("", LogContentStatus.NOT_FOUND));
            }
            return map;
        }

        try {
            var grepFileReader = new GrepFileReader();
            // GrepFileReader matches each pattern just after the "] - " prefix, strips the prefix
            // and joins the hits with CRLF. A pattern with no hits maps to "". A pattern listed
            // twice collapses into one key.
            var content = grepFileReader.readLineStartingWith(file, regexps); // key is the regexp
            var map = new HashMap<String, LogContent>();
            for (var regexp : regexps) {
                // ONLY_PORTION is set even when nothing matched, because the result is always a
                // selection of lines.
                map.put(regexp, new LogContent(content.get(regexp), LogContentStatus.ONLY_PORTION));
            }

            return map;
        } catch (Exception e) {
            var map = new HashMap<String, LogContent>();
            for (var regexp : regexps) {
                map.put(regexp, new LogContent("", LogContentStatus.NOT_READABLE));
            }
            return map;
        }
    }

    private LogContent getErrors(ActivityLogEntity activityLogEntity) {
        String fileLocation = getFileLocation(activityLogEntity);

        File file = new File(fileLocation);
        if (!file.exists()) {
            return new LogContent(null, LogContentStatus.NOT_FOUND);
        }

        // The iterator reads the whole file forward and is closed by try-with-resources.
        try (var it = FileUtils.lineIterator(file, StandardCharsets.UTF_8.toString())) {
            var errors = readErrors(it);
            // An empty result becomes null, which tells getFailureReason to fall back to the tail.
            return StringUtils.isNotEmpty(errors) ? new LogContent(errors, LogContentStatus.ONLY_PORTION) : null;
        } catch (IOException e) {
            return new LogContent(null, LogContentStatus.NOT_READABLE);
        }

    }

    private String readErrors(LineIterator it) {
        var errors = new StringBuilder();
        while (it.hasNext()) {
            String line = it.next();
            if (line != null && (line.startsWith(ERROR_STARTS_WITH_LEVEL) || line.startsWith(ERROR_STARTS_WITH_CAUSED_BY))) {
                // Separators go only between lines, so the text has no leading or trailing
                // newline.
                if (!errors.isEmpty()) {
                    errors.append("\n");
                }
                errors.append(line);
            }
        }
        return errors.toString();
    }
}
