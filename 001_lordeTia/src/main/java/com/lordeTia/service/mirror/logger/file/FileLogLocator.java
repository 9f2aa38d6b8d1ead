package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.util.FileSystemUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helps to locate a physical file representing an activity file log.
 *
 */
@Component
public class FileLogLocator {

    @Autowired
    private AbsoluteLogBaseDirPathProvider absoluteLogBaseDirPathProvider;

    /**
     * Returns a physical location of the file specified by it's arguments.
     *
     * @param logId    the id of the log file
     * @param syncId   the id of the mirror owning the log file
     * @param date     date to get the file location for
     * @return location to log for {syncId} and {logId}
     */
    public String getFileLocation(Long logId, Long syncId, Date date) {
        // For example, base "/data/logs", sync 7 and log 42 give "/data/logs/7/<yyyy-MM>/42.log".
        String location = String.format("%s/%s.log", getDir(syncId, date), logId);
        if (FileSystemUtils.isUncPath(location)) {
            // UNC locations get backslashes throughout, because the format above joins segments
            // with forward slashes.
            location = location.replace("/", "\\");
        }
        return location;
    }

    /**
     * Returns a location of a directory containing the physical file representing an activity log.
     *
     * @param syncId  the id of the mirror owning the log file
     * @param date    the date for which files should be located
     * @return location of a directory containing the log files of specified mirror for specified date
     */
    public String getDir(Long syncId, Date date) {
        // The directory depends on the month of date, so writer and reader find the same file only
        // when their dates fall in the same month. A new SimpleDateFormat is created per call
        // because instances are not thread-safe.
        var yearAndMonth = new SimpleDateFormat("yyyy-MM").format(date); // "<year>-<month>" e.g.: "2022-01"
        String logBaseDirAbsolutePath = absoluteLogBaseDirPathProvider.getAbsolutePath();
        return String.format("%s/%s/%s", logBaseDirAbsolutePath, syncId, yearAndMonth);
    }
}
