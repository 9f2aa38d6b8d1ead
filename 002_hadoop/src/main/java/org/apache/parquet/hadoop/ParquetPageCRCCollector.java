package org.apache.parquet.hadoop;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    A map in which the keys are the names of data source files that are being written to, and the values are
    lists of PageCRCEntries describe in PageCRCEntry.
 */
public class ParquetPageCRCCollector {

    private static final Logger LOG = LoggerFactory.getLogger(ParquetPageCRCCollector.class);

    private final Cache<String, List<PageCRCEntry>> cache;

    private static final Integer DEFAULT_EXPIRATION_TIME = 1_800_000;  // 30 min in milliseconds
    private static final Integer DEFAULT_MAXIMUM_SIZE_LIMIT = 10_000;

    private static ParquetPageCRCCollector singleInstance = null;

    ParquetPageCRCCollector(Integer expirationTime, Integer maximumSizeLimit, RemovalListener<String, List<PageCRCEntry>> onRemove) {
        LOG.debug("Initializing global ParquetPageCRCCollector instance");
        // Entries are dropped once the expiration time has passed since the last write to a key,
        // or when more than maximumSizeLimit keys are held. Each key counts as one, however many
        // pages its list has.
        cache = CacheBuilder.newBuilder()
                        .expireAfterWrite(expirationTime, TimeUnit.MILLISECONDS)
                        .maximumSize(maximumSizeLimit)
                        .removalListener(onRemove)
                        .build();
    }

    // For testing.
    @VisibleForTesting
    static void removeSingletonInstance() {
        singleInstance = null;
    }

    /**
     * The null check is repeated under the lock because getInstance and configure test it without
     * the lock. Only the first caller's expiration time and size limit take effect.
     */
    private static synchronized void initiateInstance(Integer expirationTime, Integer sizeLimit) {
        if (singleInstance == null) {
            singleInstance =  new ParquetPageCRCCollector(expirationTime, sizeLimit, ParquetPageCRCCollector::onCacheEntryRemoval);
        }
    }

    private static void onCacheEntryRemoval(RemovalNotification<String, List<PageCRCEntry>> removal) {
        // Only evictions by time or size are logged. Explicit removals from removePageEntries and
        // clearMap, and replacements from put, are not.
        if ((removal.getCause() == RemovalCause.EXPIRED) || (removal.getCause() == RemovalCause.SIZE)) {
            LOG.info(
                    "Removal of PageCRCEntry list of file named '{}' with {} pages size. Reason: {}", removal.getKey(),
                    (removal.getValue() != null) ? removal.getValue().size() : 0,
                    removal.getCause());
        }
    }

    public static ParquetPageCRCCollector getInstance() {
        if (singleInstance == null) {
            initiateInstance(DEFAULT_EXPIRATION_TIME, DEFAULT_MAXIMUM_SIZE_LIMIT);
        }
        return singleInstance;
    }

    /**
     * Has no effect once the instance exists, including one created with defaults by an earlier
     * getInstance. It must run before the first collector use for the values to apply.
     */
    public static void configure(Integer expirationTime, Integer maximumSizeLimit) {
        if (singleInstance == null) {
            initiateInstance(expirationTime, maximumSizeLimit);
        }
    }

    /*
        Adding a single page entry to the list of entries with the matching key
     */
    public void addPageEntry(String key, PageCRCEntry value) {
        // Reading, appending and putting back are separate steps, so two writers adding under the
        // same key at once can lose entries. The list is changed in place, so a caller holding it
        // from getPageEntries sees the new page.
        List<PageCRCEntry> current = Optional.ofNullable(cache.getIfPresent(key)).orElseGet(ArrayList::new);
        current.add(value);
        cache.put(key, current);
        logAddPageEntry(key, value);
    }

    /*
        Add a list of page entries to an existing list of entries, or adding the list of entries as the new value
        associated with the matching key
     */
    public void addPageEntries(String key, List<PageCRCEntry> value) {
        // The given list is copied into the stored list only when the key already has entries.
        // Otherwise an empty list is filled, so the caller's list is never stored itself.
        List<PageCRCEntry> current = Optional.ofNullable(cache.getIfPresent(key)).orElseGet(ArrayList::new);
        current.addAll(value);
        cache.put(key, current);
        if (LOG.isDebugEnabled()) {
            value.forEach(entry -> logAddPageEntry(key, entry));
        }
    }

    public List<PageCRCEntry> getPageEntries(String key) {
        return cache.getIfPresent(key);
    }

    /**
     * Returns null when the key is absent or already expired or evicted.
     */
    public List<PageCRCEntry> removePageEntries(String key) {
        List<PageCRCEntry> removedEntries = cache.getIfPresent(key);
        cache.invalidate(key);
        LOG.debug("Removing page entries for path {}", key);
        return removedEntries;
    }

    public void clearMap() {
        cache.invalidateAll();
        LOG.debug("Cleared all page entries from map");
    }

    public void logAddPageEntry(String key, PageCRCEntry value) {
       LOG.debug("Adding new PageCRCEntry for path {}, crc = {}, page size (without header) = {}, header size = {}, data offset in page = {}",
               key, value.getPageDataCRC(), value.getPageDataSize(), value.getHeaderSize(), value.getPageDataOffset());
    }

    public static Integer getDefaultExpirationTime() {
        return DEFAULT_EXPIRATION_TIME;
    }

    public static Integer getDefaultMaximumSizeLimit() {
        return DEFAULT_MAXIMUM_SIZE_LIMIT;
    }

    /**
     * A single page entry contains the data required for Parquet page validation:
     * page crc, size and the header size
     */
    public static class PageCRCEntry {
        private long pageDataCRC;
        private long pageDataSize;
        private long headerSize;

        // pageDataOffset is the offset to the start of the page data, i.e., after its header.
        private long pageDataOffset;

        /**
         * The data offset starts at 0 until addPageCRCEntriesToCollectorIfNeeded sets it from the
         * writer position.
         */
        public PageCRCEntry(long pageDataCRC, long pageDataSize, long headerSize) {
            this(pageDataCRC, pageDataSize, headerSize, 0);
        }

        public PageCRCEntry(long pageDataCRC, long pageDataSize, long headerSize, long pageDataOffset) {
            this.pageDataCRC = pageDataCRC;
            this.pageDataSize = pageDataSize;
            this.headerSize = headerSize;
            this.pageDataOffset = pageDataOffset;
        }

        // The page crc (data only)
        public long getPageDataCRC() {
            return pageDataCRC;
        }

        // The compressed page data size (without the header)
        public long getPageDataSize() {
            return pageDataSize;
        }

        // The serialized header size
        public long getHeaderSize() {
            return headerSize;
        }

        public long getPageDataOffset() {
            return pageDataOffset;
        }

        public void setPageDataOffset(long pageDataOffset) {
            this.pageDataOffset = pageDataOffset;
        }
    }
}
