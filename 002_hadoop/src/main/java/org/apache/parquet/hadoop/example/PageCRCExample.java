package org.apache.parquet.hadoop.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.parquet.hadoop.ParquetPageCRCCollector;
import org.apache.parquet.hadoop.ParquetPageCRCCollector.PageCRCEntry;
import org.apache.parquet.hadoop.util.ParquetCRCCollectorUtils;

/**
 * Example: cuts a file into pages (a header of HEADER_SIZE bytes, then up to PAGE_DATA_SIZE bytes of data),
 * records the CRC entry of each page through {@link ParquetCRCCollectorUtils} and reads them back from
 * {@link ParquetPageCRCCollector}. Usage: PageCRCExample FILE
 */
public class PageCRCExample {

    private static final int HEADER_SIZE = 16;
    private static final int PAGE_DATA_SIZE = 4096;

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 0 ? args[0] : "README.md");
        byte[] bytes = Files.readAllBytes(file);
        List<PageCRCEntry> entries = new ArrayList<>();
        for (int from = 0; from < bytes.length; from += PAGE_DATA_SIZE) {
            int size = Math.min(PAGE_DATA_SIZE, bytes.length - from);
            CRC32 crc = new CRC32();
            crc.update(bytes, from, size);
            ParquetCRCCollectorUtils.addPageCRCEntryIfNeeded(entries, true, crc, size, HEADER_SIZE);
        }
        String key = file.toAbsolutePath().toString();
        ParquetCRCCollectorUtils.addPageCRCEntriesToCollectorIfNeeded(true, 0L, entries, key);
        for (PageCRCEntry entry : ParquetPageCRCCollector.getInstance().getPageEntries(key)) {
            System.out.printf("offset %d, size %d, crc %08x%n",
                    entry.getPageDataOffset(), entry.getPageDataSize(), entry.getPageDataCRC());
        }
    }
}
