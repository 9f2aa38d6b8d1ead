package com.lordeTia.service.mirror.replication.impl.diff;

import com.lordeTia.streamingComparator.ComparisonResult;
import com.lordeTia.streamingComparator.StreamingComparator;

/**
 * This class serves as a context holder for a {@link StreamingComparator} and its associated state.
 * It is designed to store an instance of {@link StreamingComparator}, which can compare streams of data,
 * along with the results of that comparison represented by {@link ComparisonResult}.
 *
 * <p>This class is useful for managing and accessing the state of a comparison operation, providing a centralized
 * point for retrieving the {@link StreamingComparator} instance and its comparison results. The {@link ComparatorCtx}
 * instance is intended to be passed around in contexts where stream comparison is relevant.</p>
 *
 * <p>Instances of this class are immutable except for the comparison result, which can be set after the comparison
 * operation is performed. This design supports the scenario where a streaming comparator is created before a comparison
 * is executed, and its result is populated afterward.</p>
 */
public class ComparatorCtx {

    /**
     * Fixed at construction: one context always serves exactly one comparator.
     */
    private final StreamingComparator streamingComparator;
    /**
     * Stays null until the first result is set, so readers must handle null. Each later set
     * replaces the earlier result, so only the last comparison is kept.
     */
    private ComparisonResult comparisonResult;

    /**
     * Constructs a new {@link ComparatorCtx} with the specified {@link StreamingComparator}.
     *
     * @param streamingComparator The {@link StreamingComparator} to be used for stream comparison within this context.
     */
    public ComparatorCtx(StreamingComparator streamingComparator) {
        this.streamingComparator = streamingComparator;
    }

    /**
     * @return The {@link StreamingComparator} instance held in this context.
     */
    public StreamingComparator getStreamingComparator() {
        return this.streamingComparator;
    }

    /**
     * @return The {@link ComparisonResult} from the last comparison performed. Returns {@code null} if no comparison
     * has been performed yet.
     */
    public ComparisonResult getComparisonResult() {
        return this.comparisonResult;
    }

    /**
     * Sets the result of a comparison operation performed by the {@link #streamingComparator}.
     * If there are multiple comparison operations, the result can be set after each operation
     * using this method, overwriting the previous result.
     *
     * @param comparisonResult The result of a stream comparison operation.
     */
    public void setComparisonResult(ComparisonResult comparisonResult) {
        // No check or merge is done; any value, null included, replaces the previous result.
        this.comparisonResult = comparisonResult;
    }
}
