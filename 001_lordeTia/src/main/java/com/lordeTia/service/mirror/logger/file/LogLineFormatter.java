package com.lordeTia.service.mirror.logger.file;

import com.aspectworks.awf.util.EscapeUtils;

import org.springframework.stereotype.Component;

@Component
public class LogLineFormatter {
    /**
     * Appends log line to the string builder.
     * @param content string builder
     * @param line log line to append
     */
    public void appendFormatted(StringBuilder content, String line) {
        appendFormatted(content, line, null, null);
    }

    /**
     * Appends log line to the string builder.
     * @param content string builder
     * @param line log line to append
     * @param lineNumber line number
     * @param lineToHighlight line to highlight
     */
    public void appendFormatted(StringBuilder content, String line, Integer lineNumber, Integer lineToHighlight) {
        // The class attribute is always written, even when empty, so that a highlight marker can
        // be appended after it.
        content.append("<div class=\"");
        // Text before the first colon becomes the CSS class, e.g. "WARN: disk full" gives class
        // "WARN".
        String className = getLinePriority(line);
        if (!className.isEmpty()) {
            content.append(EscapeUtils.htmlEscape(className));
        }

        // The two-argument overload passes null here, so it never highlights. A matching line gets
        // a combined class such as "WARN startLine".
        if (lineToHighlight != null && lineToHighlight.equals(lineNumber)) {
            if (!className.isEmpty()) {
                content.append(" ");
            }
            content.append("startLine");
        }

        content.append("\"");
        if (lineNumber != null) {
            content.append(" id=\"lineNumber").append(lineNumber).append("\"");
        }

        content.append(">");
        content.append(EscapeUtils.htmlEscape(line));
        content.append("</div>");
    }

    private String getLinePriority(String line) {
        int index = line.indexOf(':');
        // Requiring index > 0 means a line that starts with a colon gets no class.
        if (index > 0) {
            return line.substring(0, index);
        }
        return "";
    }
}
