/*
 * Helpers for write-time checksum verification; each one does nothing unless the enabled flag
 * passed to it is true. A writer collects one PageCRCEntry per page, holding the CRC, compressed
 * size and header size. It then calls addPageCRCEntriesToCollectorIfNeeded, which fills in each
 * entry's data offset and stores the list under the key in the shared ParquetPageCRCCollector.
 * removePageEntriesIfNeeded drops that list again. configureParquetCRCCollectorIfNeeded only
 * affects settings if it runs before the first getInstance call, because configure only builds the
 * collector when none exists yet.
 */
package org.apache.parquet.hadoop.util;

import java.util.List;
import java.util.zip.CRC32;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.hadoop.ParquetPageCRCCollector;

public class ParquetCRCCollectorUtils {

    // Configuration keys
    public static final String VERIFY_CHECKSUM_ON_WRITE_ENABLED = "spark.databricks.io.parquet.verifyChecksumOnWrite.enabled";
    public static final String VERIFY_CHECKSUM_ON_WRITE_COLLECTOR_EXPIRATION_TIME =
            "spark.databricks.io.parquet.verifyChecksumOnWrite.collector.expirationTime";
    public static final String VERIFY_CHECKSUM_ON_WRITE_COLLECTOR_MAXIMUM_SIZE_LIMIT =
            "spark.databricks.io.parquet.verifyChecksumOnWrite.collector.maximumSizeLimit";

    public static void addPageCRCEntryIfNeeded(List<ParquetPageCRCCollector.PageCRCEntry> pageCRCEntries,
                                               boolean verifyCheckSumOnWriteEnabled, CRC32 crc, long compressedSize,
                                               long outputStreamSize) {
        if (!verifyCheckSumOnWriteEnabled) {
            return;
        }

        // outputStreamSize is stored as the header size, and the data offset stays 0 until the
        // collector step assigns it.
        pageCRCEntries.add(new ParquetPageCRCCollector.PageCRCEntry(crc.getValue(), compressedSize, outputStreamSize));
    }

    public static void addPageCRCEntriesToCollectorIfNeeded(boolean verifyCheckSumOnWriteEnabled,
                                                            long writerOffset,
                                                            List<ParquetPageCRCCollector.PageCRCEntry> pageCRCEntries,
                                                            String key) {
        if (!verifyCheckSumOnWriteEnabled) {
            return;
        }

        // Assumes the pages lie back to back from writerOffset, each a header followed by its
        // data. Example: writerOffset 1000, pages (header 20, data 500) and (header 18, data 300)
        // get offsets 1020 and 1538.
        long currentPageOffset = writerOffset;
        for (ParquetPageCRCCollector.PageCRCEntry pageCRCEntry : pageCRCEntries) {
            long headerSize = pageCRCEntry.getHeaderSize();
            long compressedPageSize = pageCRCEntry.getPageDataSize();
            // The entries are changed in place, and these same objects are what get stored in the
            // collector.
            pageCRCEntry.setPageDataOffset(currentPageOffset + headerSize);
            currentPageOffset += (headerSize + compressedPageSize);
        }

        ParquetPageCRCCollector.getInstance().addPageEntries(key, pageCRCEntries);
    }

    public static void addPageCRCEntryToCollectorIfNeeded(boolean verifyChecksumOnWriteEnabled,
                                                          long crcValue,
                                                          long compressedPageSize,
                                                          long headerSize,
                                                          long pos,
                                                          String key) {
        if (!verifyChecksumOnWriteEnabled) {
            return;
        }

        // Here the caller's pos is used as the data offset as it stands, with no header
        // arithmetic.
        ParquetPageCRCCollector.PageCRCEntry pageData =
                new ParquetPageCRCCollector.PageCRCEntry(crcValue, compressedPageSize, headerSize, pos);
        ParquetPageCRCCollector.getInstance().addPageEntry(key, pageData);
    }

    public static void removePageEntriesIfNeeded(boolean verifyChecksumOnWriteEnabled, String key) {
        if (verifyChecksumOnWriteEnabled) {
            // The removed list is returned by the collector but not used here.
            ParquetPageCRCCollector.getInstance().removePageEntries(key);
        }
    }

    public static void configureParquetCRCCollectorIfNeeded(Configuration conf) {
        if (!getVerifyChecksumOnWriteEnabled(conf)) {
            return;
        }

        ParquetPageCRCCollector.configure(
                conf.getInt(VERIFY_CHECKSUM_ON_WRITE_COLLECTOR_EXPIRATION_TIME,
                        ParquetPageCRCCollector.getDefaultExpirationTime()),
                conf.getInt(VERIFY_CHECKSUM_ON_WRITE_COLLECTOR_MAXIMUM_SIZE_LIMIT,
                        ParquetPageCRCCollector.getDefaultMaximumSizeLimit()));
    }

    public static boolean getVerifyChecksumOnWriteEnabled(Configuration conf) {
        // Defaults to false, so every helper is a no-op when the key is absent.
        return conf.getBoolean(VERIFY_CHECKSUM_ON_WRITE_ENABLED, false);
    }
}
