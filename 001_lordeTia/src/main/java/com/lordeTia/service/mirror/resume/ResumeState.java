/*
 * Saves and restores a synchronization's MirrorJobData as JSON through ResumeService. storeState
 * skips a write when the previous one was too recent, while storeStateHard always serializes and
 * stores. A serialization failure is logged as a warning rather than thrown. restoreState reads
 * the JSON onto an existing job object and places that object in MirrorJobDataHolder for the
 * duration, so deserializers that need the running sync can find it. It then puts back selected
 * options from the current run.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.MirrorJobOptions;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeService;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Component
public class ResumeState {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    // Default mapper; replaced by the injected "jsonMapper" bean
    @Autowired
    @Qualifier("jsonMapper")
    private ObjectMapper jsonMapper = ObjectMapperFactory.getObjectMapper();

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Autowired
    private ResumeService resumeService;

    /**
     * Defaults to 60 seconds; a value of 0 or less turns off the skipping.
     */
    @Value("${lordeTia.replication.resume.minPauseBetweenPersistsInSeconds:60}")
    private Long minPauseBetweenPersistsInSeconds;

    public void storeState(MirrorJobData jobData) {

        // Skip persisting when the last persist happened less than minPauseBetweenPersistsInSeconds ago
        Long resumeStoredAtEpochMillis = jobData.getResumeStoredAtEpochMs();
        long now = System.currentTimeMillis();
        // A stored time of 0 means nothing has been persisted yet, so the first call always
        // writes. Example with 60 s: stored at 100000 ms and now at 159000 ms gives 59 < 60, so
        // the write is skipped; now at 160000 ms gives 60, so it writes.
        if (minPauseBetweenPersistsInSeconds > 0 &&
            resumeStoredAtEpochMillis != 0 &&
            (now - resumeStoredAtEpochMillis) / 1000L < minPauseBetweenPersistsInSeconds
        ) {
            return;
        }
        // The timestamp is set before the write, so a failed serialization still delays the next
        // attempt by the pause.
        jobData.setResumeStoredAtEpochMs(now);

        storeStateHard(jobData);
    }

    public void storeStateHard(MirrorJobData jobData) {
        try {
            String resumeSate = jsonMapper.writeValueAsString(jobData);
            resumeService.storeState(jobData.getResumeStateId(), resumeSate);
        } catch (JacksonException e) {
            String message = "Failed to serialize resume state of sync_id=" + getSyncId(jobData);
            taskLogger.logWarning(message, getClass());
            logger.info(message, e);
        }
    }

    /**
     * Falls back to 0, used only in the log message, when no job or sync is present.
     */
    private Long getSyncId(MirrorJobData jobData) {
        if (jobData != null && jobData.getSync() != null) {
            return jobData.getSync().getEntityId();
        } else {
            return 0L;
        }
    }

    public void restoreState(MirrorJobData jobData, String json) {
        // True only when the holder holds the null placeholder, so job data already set in this
        // thread is neither replaced nor removed afterwards.
        final boolean setToHolder = mirrorJobDataHolder != null
            && mirrorJobDataHolder.get() == MirrorJobDataHolder.nullMirrorJobData;
        try {
            if (setToHolder) {
                this.mirrorJobDataHolder.set(jobData);
            }
            // The current options are kept so that skip-failing-records, the audit columns and,
            // when initialized, the check-upserted-only-in-last-shards setting come from this run
            // rather than from the stored JSON.
            MirrorJobOptions originalOptions = jobData.getOptions();
            // Reads the JSON onto the existing object, so fields missing from the JSON keep their
            // current values.
            jsonMapper.readerForUpdating(jobData).readValue(json);
            // SkipFailingRecordsConfig - reset to new config
            jobData.getOptions().setSkipFailingRecords(
                originalOptions.getSkipFailingRecords());
            // CheckUpsertedOnlyInLastShards
            if (originalOptions.checkUpsertedOnlyInLastShardsIsInitialized()) {
                jobData.getOptions().setCheckUpsertedOnlyInLastShards(
                    originalOptions.getCheckUpsertedOnlyInLastShards());
            }
            // Audit columns - keep the current config
            jobData.getOptions().setAuditColumnsConfig(
                originalOptions.getAuditColumnsConfig());
        } catch (JacksonException e) {
            throw new LordeTiaException("Failed to resume the synchronization.", e);
        } finally {
            // Removes only what this call set, whether the read succeeded or threw.
            if (setToHolder) {
                mirrorJobDataHolder.remove();
            }
        }
    }
}
