/*
 * Tests addPageCRCEntriesToCollectorIfNeeded against the shared ParquetPageCRCCollector singleton.
 * With verification on, each page gets its data offset and the list is stored under the file key.
 * With verification off, nothing is stored and the entries keep offset 0. Each test uses its own
 * key because the collector is shared.
 */
package org.apache.parquet.hadoop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.parquet.hadoop.ParquetPageCRCCollector;
import org.apache.parquet.hadoop.ParquetPageCRCCollector.PageCRCEntry;
import org.junit.jupiter.api.Test;

class ParquetCRCCollectorUtilsTest {

    @Test
    void givesEachPageItsDataOffsetAndStoresTheListUnderItsKey() {
        List<PageCRCEntry> pages = new ArrayList<>();
        // The arguments are CRC, data size and header size, in that order. Starting at 100, the
        // first page's data begins after its 20-byte header at 120. The second begins at 120 + 500
        // + 10 = 630.
        pages.add(new PageCRCEntry(11L, 500L, 20L));
        pages.add(new PageCRCEntry(22L, 300L, 10L));

        ParquetCRCCollectorUtils.addPageCRCEntriesToCollectorIfNeeded(true, 100L, pages, "file-a.parquet");

        // removePageEntries takes the list out of the collector, so it doesn't stay there for
        // later tests.
        List<PageCRCEntry> stored = ParquetPageCRCCollector.getInstance().removePageEntries("file-a.parquet");
        assertEquals(2, stored.size());
        assertEquals(120L, stored.get(0).getPageDataOffset());
        assertEquals(630L, stored.get(1).getPageDataOffset());
        assertEquals(22L, stored.get(1).getPageDataCRC());
    }

    @Test
    void storesNothingWithVerificationOff() {
        List<PageCRCEntry> pages = new ArrayList<>(List.of(new PageCRCEntry(1L, 10L, 5L)));

        ParquetCRCCollectorUtils.addPageCRCEntriesToCollectorIfNeeded(false, 0L, pages, "file-b.parquet");

        assertNull(ParquetPageCRCCollector.getInstance().getPageEntries("file-b.parquet"));
        // With verification off the entry keeps its default offset of 0.
        assertEquals(0L, pages.get(0).getPageDataOffset());
    }
}
