package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.CountingEmptyToMirrorBatchVerifier;
import com.lordeTia.service.mirror.dataProvider.EmptyKeysBatchVerificationSettings;
import com.lordeTia.service.mirror.dataProvider.EmptyToMirrorBatchVerifier;
import com.lordeTia.service.mirror.dataProvider.SNAndMirrorDBDataLoader;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.streamingComparator.DataLoader;
import com.lordeTia.streamingComparator.Options;
import com.lordeTia.streamingComparator.StreamingComparatorImpl;
import com.lordeTia.streamingComparator.options.CheckDeleted;
import com.lordeTia.streamingComparator.options.EmptyBatchMeansNoMoreRecords;

import org.springframework.stereotype.Component;

/**
 * Factory component for creating instances of {@link ComparatorCtx}. This class is responsible for constructing
 * a comparator context that is used within data replication or synchronization tasks to manage
 * the comparison of data records from two different sources (e.g., ServiceNow and mirror database).
 *
 * <p>The {@link ComparatorCtxFactory} prepares a {@link StreamingComparatorImpl} with a tailored {@link DataLoader}
 * based on the provided replication context, allowing for the comparison process to be adapted according to
 * specific requirements of the replication task, such as key provider configurations and empty batch handling.</p>
 *
 * <p>Structure:
 * {@link ComparatorCtxFactory} orchestrates the creation process, leveraging various dependencies such as logging,
 * verification processes, and key provision strategies to construct a fully configured {@link ComparatorCtx}.</p>
 */
@Component
public class ComparatorCtxFactory {

    private final TaskLogger taskLogger;
    private final CountingEmptyToMirrorBatchVerifier countingEmptyToMirrorBatchVerifier;
    private final EmptyKeysBatchVerificationSettings emptyKeysBatchVerificationSettings;

    /**
     * Constructor for {@link ComparatorCtxFactory}.
     *
     * @param taskLogger                            The logger for task-related messages and errors.
     * @param countingEmptyToMirrorBatchVerifier    The verifier for counting empty batches in the mirror.
     * @param emptyKeysBatchVerificationSettings    Settings related to the verification of empty key batches.
     */
    public ComparatorCtxFactory(TaskLogger taskLogger,
                                CountingEmptyToMirrorBatchVerifier countingEmptyToMirrorBatchVerifier,
                                EmptyKeysBatchVerificationSettings emptyKeysBatchVerificationSettings) {

        this.taskLogger = taskLogger;
        this.countingEmptyToMirrorBatchVerifier = countingEmptyToMirrorBatchVerifier;
        this.emptyKeysBatchVerificationSettings = emptyKeysBatchVerificationSettings;
    }

    /**
     * Constructs a new {@link ComparatorCtx} based on the provided range, replication context, and keys provider.
     * This method initializes the comparator context with a configured {@link StreamingComparatorImpl}.
     *
     * @param range The range of sysIds to be compared.
     * @param ctx The replication context containing necessary options and settings.
     * @param keysProvider The provider of keys to be compared.
     * @return A newly created {@link ComparatorCtx} configured according to the specified parameters.
     */
    public ComparatorCtx create(Range<String> range, ReplicationContext ctx, KeysProvider keysProvider) {
        // Computed once per create and used for both the empty-batch meaning and the verifier
        // below, so the two always agree. With verification, an empty key batch does not end the
        // data and is checked by counting. Without it, an empty batch ends the data and the
        // verifier is disabled.
        var verify = isVerificationEnabled(ctx.getJobData());

        // The loader is bound to this one range and starts from the last sys_ids the replication
        // context holds for it.
        DataLoader dataLoader = new SNAndMirrorDBDataLoader(
                ctx.getGetKeysBatchSize(),
                ctx.isCheckUpdated(),
                keysProvider,
                ctx.getJobData(),
                range,
                ctx.getSourceAndTarget(),
                ctx.getInitialLastSysIds(range),
                verify ? EmptyBatchMeansNoMoreRecords.NO : EmptyBatchMeansNoMoreRecords.YES,
                verify ? countingEmptyToMirrorBatchVerifier : EmptyToMirrorBatchVerifier.DISABLED,
                taskLogger
        );
        // Detection of deleted records follows the job's diff-checks-for-deleted setting.
        var options = new Options(CheckDeleted.from(ctx.getJobData().isDiffChecksForDeleted()));
        // Each call builds a new comparator; its context has no result until one is set.
        return new ComparatorCtx(new StreamingComparatorImpl(dataLoader, taskLogger, options));
    }

    /**
     * Determines whether verification of empty batches is enabled.
     * Verification is not enabled if any of the following applies:
     *
     * <ul>
     *   <li>The verification of empty key batches is disabled in the settings.</li>
     *   <li>The "Count Records" option is disabled.</li>
     *   <li>The "Aggregate" plugin is not available.</li>
     * </ul>
     *
     * @param jobData The job data containing configuration and options relevant to the synchronization task.
     * @return {@code true} if verification is enabled, {@code false} otherwise
     */
    boolean isVerificationEnabled(MirrorJobData jobData) {
        // Checked first and without a log line. The later checks log their reason and only run
        // while the settings allow verification.
        if (!emptyKeysBatchVerificationSettings.isEnabled()) {
            return false;
        }
        // Boolean.TRUE.equals makes a null Count Records option count as disabled.
        if (!Boolean.TRUE.equals(jobData.getOptions().getCountRecords())) {
            taskLogger.log("Count Records is disabled, so an empty batch of keys cannot be confirmed by a count. " +
                    "An empty batch of keys is taken as the end of the ServiceNow data.", getClass());
            return false;
        }
        // Also needed for verification: without the Aggregate plugin no count is taken.
        if (!jobData.isAggregatePluginAvailable()) {
            taskLogger.log("The Aggregate plugin is not available in ServiceNow, so an empty batch of keys cannot " +
                    "be confirmed by a count. An empty batch of keys is taken as the end of the ServiceNow data.", getClass());
            return false;
        }
        return true;
    }
}
