/*
 * Returns fixed data for every read, whatever the activity log. The same sample sentence serves as
 * OK content, as a NOT_FOUND failure reason and as the download bytes, and grep always returns an
 * empty map.
 */
package com.lordeTia.service.mirror.logger;

import com.lordeTia.domain.activity.ActivityLogEntity;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MockMirrorLogReader implements MirrorLogReader {

    private final String content = "Some sample log content.";

    public MockMirrorLogReader() {
    }

    @Override
    public LogContent getLogContent(ActivityLogEntity activityLogEntity, Optional<Integer> startLine) {
        return new LogContent(content, LogContentStatus.OK);
    }

    @Override
    public DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLogEntity, String logName) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
        // The logName argument is ignored: the name is rebuilt from the entity id with .log
        // appended, and the reported size is the constant 4000, independent of the content's
        // length. getBytes uses the platform default charset.
        return new DownloadableLogContent(inputStream, "activity-log-" + activityLogEntity.getEntityId() + ".log", 4000L);

    }

    @Override
    public LogContent getFailureReason(ActivityLogEntity activityLogEntity, Integer numOfLinesFromBottom) {
        return new LogContent(content, LogContentStatus.NOT_FOUND);
    }

    @Override
    public Map<String, LogContent> grep(ActivityLogEntity activityLogEntity, List<String> regexToGrep) {
        return new HashMap<>();
    }
}
