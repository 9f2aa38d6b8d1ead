/*
 * Pulls one excerpt out of a log file, reading either forward from the start or backward from the
 * end, and returns it as CRLF-terminated text in file order. Both public methods go through
 * getExcerpt, which opens the file and streams its lines into processLines. There the Filter's
 * first-line and last-line matchers mark the excerpt's boundaries, and its line processor rewrites
 * each line.
 */
package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.service.mirror.logger.Filter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * Return an excerpt from the latest or first <code>N</code> lines of the file
 */
public class ExcerptFileReader {

    /**
     * The match is greedy, so everything up to the last "] - " is stripped; for example, "INFO
     * [main] - done" becomes "done".
     */
    private final Pattern LINE_COMMON_PREFIX = Pattern.compile(".*] - ");

    public String getExcerptFromEndOfFile(File file, Filter filter, int lineLimit) throws IOException {
        return getExcerpt(file, filter, lineLimit, true);
    }

    public String getExcerpt(File file, Filter filter, int lineLimit) throws IOException {
        return getExcerpt(file, filter, lineLimit, false);
    }

    private String getExcerpt(File file, Filter filter, int lineLimit, boolean reversed) throws IOException {
        if (reversed) {
            var rfBuilder = ReversedLinesFileReader.builder()
                    .setFile(file)
                    .setCharset(StandardCharsets.UTF_8);
            // The generated stream never ends by itself; processLines stops at the null that
            // readLine returns once the start of the file is passed. The try block closes the
            // reader.
            try (var rfr = rfBuilder.get(); Stream<String> stream = Stream.generate(() -> {
                try {
                    return rfr.readLine();
                } catch (IOException e) {
                    // The checked IOException can't escape the lambda, so it leaves this method
                    // unchecked.
                    throw new RuntimeException(e);
                }
            })) {
                return processLines(stream, filter, lineLimit, true);
            }
        } else {
            try (Stream<String> lines = Files.lines(file.toPath())) {
                return processLines(lines, filter, lineLimit, false);

            }
        }
    }

    private String processLines(Stream<String> lines, Filter filter, int lineLimit, boolean reversed) {
        var content = new StringBuilder();
        // lineLimit counts raw lines before any boundary is matched. Example with lines A, START,
        // x, y, END, B: reading forward drops lines up to START, skips START and takes x and y.
        // Reading backward drops B, takes END, y and x, stops at START and then skips END. Both
        // give "x\r\ny\r\n".
        lines
                .limit(lineLimit)
                .takeWhile(Objects::nonNull)
                .dropWhile(reversed ? Predicate.not(filter.getLastLineMatcher()) : Predicate.not(filter.getFirstLineMatcher())) // skip until we find the excerpt boundaries
                .skip(reversed ? 0 : 1) // skip the line matching the first-line boundary
                .takeWhile(reversed ? Predicate.not(filter.getFirstLineMatcher()) : Predicate.not(filter.getLastLineMatcher())) // take until we find the next excerpt boundary
                .skip(reversed ? 1 : 0) // skip the line matching the last-line boundary
                .map(it -> LINE_COMMON_PREFIX.matcher(it).replaceFirst("")) // remove line common prefix
                .map(filter.getLineProcessor()) // process the line
                .filter(Objects::nonNull)
                .filter(Predicate.not(String::isEmpty))
                .forEach(line -> {
                    if (reversed) {
                        // Prepending undoes the backward reading order.
                        content.insert(0, "\r\n").insert(0, line);
                    } else {
                        content.append(line).append("\r\n");
                    }
                });
        return content.toString();
    }
}
