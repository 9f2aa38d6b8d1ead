package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;

import java.util.List;

/**
 * Factory for creating {@link DiffAttachmentsSplitContext} instances, specifically designed to support
 * differential replication operations where only the changed or new attachments are fetched and processed.
 * This factory facilitates the division and management of differential replication attachments contexts based on
 * specified ranges, enabling handling and processing of changed or new attachments
 * between ServiceNow and a mirror database.
 *
 * <p>
 * {@link DiffAttachmentsSplitContextFactory} handles the creation of {@link DiffAttachmentsSplitContext} instances,
 * one for each attachments segment defined by a range.
 * </p>
 *
 * @param <C> The specific type of {@link DiffAttachmentKeyByKeyReplicationContext} that this factory will handle,
 *            associated with managing replication of attachments based on differences identified by stream comparison.
 */
public class DiffAttachmentsSplitContextFactory<C extends DiffAttachmentKeyByKeyReplicationContext> implements
        SplitContextsFactory<C, Keys> {

    private final TaskLogger taskLogger;

    /**
     * Constructs a new {@link DiffAttachmentsSplitContextFactory} with a logger to record operational details.
     *
     * @param taskLogger Logger used for recording the operational logs of the factory.
     */
    public DiffAttachmentsSplitContextFactory(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    /**
     * Creates multiple {@link DiffAttachmentsSplitContext} instances, each configured for a specific range.
     * This method initializes and aggregates contexts into a {@link SplitContexts} object, which is
     * utilized to manage the differential replication of attachments across multiple segments defined by the provided ranges.
     *
     * @param ranges The list of Range objects defining the segments of attachments to be replicated.
     * @param ctx    The differential replication context containing necessary settings and configurations.
     * @return A {@link SplitContexts} instance encapsulating all created {@link DiffAttachmentsSplitContext} instances.
     */
    @Override
    public SplitContexts<Keys> create(List<Range<String>> ranges, C ctx) {
        // Sized to the number of ranges, with one context per range in list order; an empty list
        // gives empty contexts.
        SplitContexts<Keys> splitContexts = new SplitContexts<>(ranges.size());

        for (Range<String> range : ranges) {
            // Delegates to the single-range create, so every context is logged and built the same
            // way.
            splitContexts.add(create(range, ctx));
        }
        return splitContexts;
    }

    /**
     * Creates a single {@link DiffAttachmentsSplitContext} for a given range.
     * This context is tailored to manage the differential replication of attachments within the specified range.
     *
     * @param range The range defining the boundaries for the attachments checked during the replication.
     * @param ctx   The differential replication context containing necessary settings and configurations.
     * @return A new {@link DiffAttachmentsSplitContext} instance configured for the specified range and context.
     */
    @Override
    public SplitContext<Keys> create(Range<String> range, C ctx) {
        // A trace entry per range, with the range filling the %s placeholder.
        taskLogger.logTrace("Creating DiffAttachmentKeyByKeyReplicationContext for %s.", range, getClass());
        // The new context reads this range's comparator from ctx in its constructor, so that
        // comparator context must already be obtainable here.
        return new DiffAttachmentsSplitContext(range, ctx);
    }
}
