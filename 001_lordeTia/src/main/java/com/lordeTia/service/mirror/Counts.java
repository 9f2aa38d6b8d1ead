/*
 * Immutable tally of inserted, updated and deleted record counts. The factories return shared
 * constants for common values (zero, and 250 or 1000 inserts). add returns this when given the
 * ZERO instance and otherwise builds a new object with each field summed.
 */
package com.lordeTia.service.mirror;

import java.util.Optional;

public class Counts {

    /**
     * add compares against ZERO by identity, so a separately built Counts(0, 0, 0) still gives a
     * correct sum but allocates a new result.
     */
    public static final Counts ZERO = new Counts(0, 0, 0);

    public static final Counts INSERTED_250 = new Counts(250, 0, 0);

    public static final Counts INSERTED_1000 = new Counts(1000, 0, 0);

    private final long insertedCount;

    private final long updatedCount;

    private final long deletedCount;

    public Counts(long insertedCount, long updatedCount, long deletedCount) {
        this.insertedCount = insertedCount;
        this.updatedCount = updatedCount;
        this.deletedCount = deletedCount;
    }

    /**
     * Inserted counts of 250 and 1000 reuse cached constants, so newWithInsertedCount(250) ==
     * INSERTED_250. Any other nonzero value, negatives included, builds a new object.
     */
    public static Counts newWithInsertedCount(int insertedCount) {
        if (insertedCount == 0) {
            return ZERO;
        }
        if (insertedCount == 250) {
            return INSERTED_250;
        }
        if (insertedCount == 1000) {
            return INSERTED_1000;
        }
        return new Counts(insertedCount, 0, 0);
    }

    /**
     * Only zero maps to ZERO; a negative count is stored as given.
     */
    public static Counts newWithUpdatedCount(long updatedCount) {
        if (updatedCount == 0) {
            return ZERO;
        }
        return new Counts(0, updatedCount, 0);
    }

    public static Counts newWithDeletedCount(long deletedCount) {
        if (deletedCount == 0) {
            return ZERO;
        }
        return new Counts(0, 0, deletedCount);
    }

    /**
     * An empty Optional and a value of zero or less both yield ZERO; Optional.of(5) yields
     * Counts(0, 0, 5).
     */
    public static Counts newWithDeletedCount(Optional<Integer> deletedCount) {
        return deletedCount.filter(it -> it > 0)
            .map(it -> new Counts(0, 0, it))
            .orElse(ZERO);
    }

    public static Counts newWithZeros() {
        return ZERO;
    }

    public Counts add(Counts counts) {
        // Only the ZERO instance itself short-circuits; a null argument fails on the getter calls
        // below.
        if (counts == ZERO) {
            return this;
        }
        return new Counts(insertedCount + counts.getInsertedCount(),
            updatedCount + counts.getUpdatedCount(),
            deletedCount + counts.getDeletedCount());
    }

    public long getInsertedCount() {
        return insertedCount;
    }

    public long getUpdatedCount() {
        return updatedCount;
    }

    public long getDeletedCount() {
        return deletedCount;
    }

    /**
     * Plain long addition, so a sum past Long.MAX_VALUE wraps around to a negative value.
     */
    public long getTotalCount() {
        return insertedCount + updatedCount + deletedCount;
    }

    @Override
    public String toString() {
        return "Counts{" + "insertedCount=" + insertedCount + ", updatedCount=" + updatedCount + ", deletedCount="
            + deletedCount + '}';
    }


}
