/*
 * Returns an activity log's file content as text, read through MirrorLogReader. This happens only
 * when the plugin settings allow uploading activity logs.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.service.mirror.logger.LogContent;
import com.lordeTia.service.mirror.logger.MirrorLogReader;
import com.lordeTia.service.sncPlugin.SncPluginSettings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityLogFileCustomConverter implements ObjectConverter<ActivityLogEntity, String> {

    @Autowired
    private MirrorLogReader fileMirrorLogReader;

    @Autowired
    private SncPluginSettings sncPluginSettings;

    @Override
    public String convert(ActivityLogEntity source, String destination) {
        // A null source, disabled uploads or null log content all give null. The destination
        // argument is never used.
        if (source != null && sncPluginSettings.uploadActivityLogs()) {
            LogContent logContent = fileMirrorLogReader.getLogContent(source, Optional.empty());
            if (logContent != null)
                return logContent.getContent();
        }
        return null;
    }

}
