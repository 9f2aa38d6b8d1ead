/*
 * Reads a window of lines from a log file and renders each one as an HTML div through
 * LogLineFormatter, returning the markup with a LogContentStatus. The public readFile tries each
 * charset in order and hands off to the private overload, which does the reading and slicing. Only
 * a decoding failure moves on to the next charset; any other exception goes straight to the
 * caller. Each rendered line carries its zero-based position in the file, and the line at
 * startLine is marked for highlighting.
 */
package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.logger.LogContent;
import com.lordeTia.service.mirror.logger.LogContentStatus;
import com.lordeTia.util.lang.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class OffsetFileReader {
    private final LogLineFormatter logLineFormatter;
    /**
     * The order matters: UTF-8 is tried first and ISO-8859-1 is the fallback, so the retry loop in
     * readFile walks this list front to back.
     */
    private final List<Charset> charsets = Arrays.asList(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);

    public OffsetFileReader(LogLineFormatter logLineFormatter) {
        this.logLineFormatter = logLineFormatter;
    }

    /**
     * Reads file using several character sets - UTF-8 is tried first and when the file contains
     * malformed input, ISO_8859_1 is used instead.
     */
    public LogContent readFile(
            File file,
            int startLine,
            int lineLimit) throws IOException {
        // The index is kept so the loop can tell whether a decoding failure happened on the last
        // charset in the list.
        for (int i = 0; i < charsets.size(); i++) {
            Charset charset = charsets.get(i);
            try {
                return readFile(file, startLine, lineLimit, charset);
            } catch (Exception e) {
                // Files.lines reports decoding errors lazily while the stream is consumed, wrapped
                // in an UncheckedIOException, so the caught exception is searched for a
                // MalformedInputException rather than matched by its own type.
                if (!ExceptionUtils.containsExceptionOfType(e, MalformedInputException.class)) {
                    throw e;
                } else {
                    if (i < charsets.size() - 1) {
                        continue;
                    } else {
                        // The last charset also failed to decode, so the failure is wrapped with
                        // the original exception as its cause.
                        throw new LordeTiaException("Failed to read activity log.", e);
                    }
                }
            }
        }
        // This is reached only when the charset list is empty, because every pass through the loop
        // either returns or throws.
        throw new LordeTiaException("Failed to read activity log.");
    }


    private LogContent readFile(
            File file,
            int startLine,
            int lineLimit,
            Charset charset
    ) throws IOException {
        // A negative start or limit returns empty NOT_READABLE content without opening the file.
        if (startLine < 0 || lineLimit < 0) {
            return new LogContent("", LogContentStatus.NOT_READABLE);
        } else {
            // Try-with-resources closes the stream, and with it the file handle, even when
            // decoding fails partway through.
            try (Stream<String> lines = Files.lines(file.toPath(), charset)) {
                int linesToLoad = startLine + lineLimit;
                List<String> linesList = lines.limit(linesToLoad).collect(Collectors.toList());
                // Example: with startLine 100 and lineLimit 50, up to 150 lines are read. A
                // 150-line file gives ONLY_PORTION. A 30-line file gives OK, because 50 > 30.
                LogContentStatus status = lineLimit > linesList.size() ? LogContentStatus.OK : LogContentStatus.ONLY_PORTION;
                // This keeps only the last lineLimit lines that were read, and records the file
                // index of the first one. With 150 lines read and a limit of 50, it is 100. With
                // 30 lines read, it is max(0, -20) = 0, so the whole list stays.
                int currentLine = Math.max(0, linesList.size() - lineLimit);
                if (currentLine > 0) {
                    linesList = linesList.subList(currentLine, linesList.size());
                }
                StringBuilder content = new StringBuilder();
                for (String line : linesList) {
                    // currentLine is the zero-based file index used for the element id, and
                    // startLine is the index to highlight. When the file is shorter than
                    // startLine, no line matches and nothing is highlighted.
                    logLineFormatter.appendFormatted(content, line, currentLine, startLine);
                    currentLine++;
                }
                return new LogContent(content.toString(), status);
            }
        }
    }
}
