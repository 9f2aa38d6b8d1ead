/*
 * Describes one page of records within a range. It holds a start offset, the download and
 * processing batch sizes, an optional KeyBatchId and a numeric id that serves as its text form.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.Range;

import java.util.Optional;

public class RecordsPage {

    private final Optional<KeyBatchId> keyBatchId;

    private final Range<String> range;

    private final int from;

    private final int to;

    private final int downloadBatchSize;

    private final int processBatchSize;

    private final int id;

    /**
     * Shorthand for pages that download and process in batches of the same size.
     */
    public RecordsPage(KeyBatchId keyBatchId, Range<String> range, int from, int recordsBatchSize,
                       int id) {
        this(keyBatchId, range, from, recordsBatchSize, recordsBatchSize, id);
    }

    public RecordsPage(KeyBatchId keyBatchId, Range<String> range, int from, int downloadBatchSize,
                       int processBatchSize, int id) {
        this.id = id;
        if (keyBatchId == null) {
            this.keyBatchId = Optional.empty();
        } else {
            this.keyBatchId = Optional.of(keyBatchId);
        }
        this.range = range;
        this.from = from;
        // The end is start plus download size: from 200 with size 100 gives 300. This is plain int
        // addition, so very large values wrap around.
        this.to = from + downloadBatchSize;
        this.downloadBatchSize = downloadBatchSize;
        this.processBatchSize = processBatchSize;
    }

    public Optional<KeyBatchId> getKeyBatchId() {
        return keyBatchId;
    }

    public int downloadBatchSize() {
        return downloadBatchSize;
    }

    public int processBatchSize() {
        return processBatchSize;
    }

    public Range<String> getRange() {
        return range;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "" + this.id;
    }
}
