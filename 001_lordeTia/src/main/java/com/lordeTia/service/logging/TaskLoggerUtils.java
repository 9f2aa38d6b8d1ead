/*
 * Provides static helpers that turn enum constants and batch ids into text for log messages; the
 * private constructor prevents instantiation.
 */
package com.lordeTia.service.logging;

import com.lordeTia.util.StringUtilsExtension;

import java.util.regex.Pattern;

public class TaskLoggerUtils {

    private static final Pattern HUMAN_READABLE_ENUM_REGEX = Pattern.compile("_", Pattern.LITERAL);

    private TaskLoggerUtils() {

    }

    /**
     * Returns an empty string for null. Otherwise underscores become spaces and the name is
     * lowercased, so a constant named MY_VALUE reaches capitalize as "my value".
     */
    public static String humanReadableEnum(Enum<?> someEnum) {
        if (someEnum == null) {
            return "";
        }
        return StringUtilsExtension.capitalize(HUMAN_READABLE_ENUM_REGEX.matcher(someEnum.name()).replaceAll(" ").toLowerCase());
    }

    /**
     * Renders any object, null included, through string concatenation: 42 gives "[42] ", and the
     * two-argument form with 1 and 2 gives "[1] [2] ".
     */
    public static String batchIdPrefix(Object batchId) {
        return "[" + batchId + "] ";
    }

    public static String batchIdPrefix(Object batchId, Object secondBatchId) {
        return batchIdPrefix(batchId) + batchIdPrefix(secondBatchId);
    }
}
