/*
 * Read side of mirror activity logs: content from an optional starting line, a downloadable stream
 * under a given name, a number of lines from the bottom as a failure reason, and regex matches
 * returned as a map of LogContent.
 */
package com.lordeTia.service.mirror.logger;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface MirrorLogReader {

    LogContent getLogContent(ActivityLogEntity activityLog, Optional<Integer> startingExceptionLine);
    DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLog, String logName);
    LogContent getFailureReason(ActivityLogEntity activityLog, Integer numOfLinesFromBottom);
    public Map<String, LogContent> grep(ActivityLogEntity activityLogEntity,
                                        List<String> regexToGrep);
}
