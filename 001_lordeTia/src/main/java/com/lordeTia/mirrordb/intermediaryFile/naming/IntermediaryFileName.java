/*
 * Holds one intermediary file name built from sync id, log id, kind, optional shard, thread
 * number, format and compression, and parses such names back. The constructor renders the whole
 * name once and keeps suffix and shard for callers. getNumbered rewrites the thread-number chunk
 * to tag a part. parse and isValid read a name back into the same fields.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming.Compression;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming.Format;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming.Type;

import java.util.Optional;

import org.springframework.util.Assert;

// syncId_logId_type_<shard>_<threadNumber>.<format>
// # shard => s1
// resume is like 5_678_data_1-2.csv
public class IntermediaryFileName {

    private final String name;
    private final String suffix;
    private final Optional<String> shard;

    IntermediaryFileName(Long syncId,
                        Long logId,
                        int threadNumber,
                        Format format,
                        Compression compression,
                        Type type,
                        Optional<String> shard) {
        this.shard = shard;
        // Compression.NONE prints as nothing, so an uncompressed CSV gives "csv" and PARQUET with
        // GZIP gives "parquet.gzip".
        this.suffix = format + (compression != Compression.NONE? "." + compression : "");
        var shardStr = shard.map(s -> "_s" + s).orElse("");
        // Sync 67, log 1000, DATA, shard "1", thread 2 and parquet.gzip give
        // "67_1000_data_s1_2.parquet.gzip".
        this.name = syncId + "_" + logId + "_" + type + shardStr + "_" + threadNumber + "." + this.suffix;
    }

    @Override
    public String toString() {
        return name;
    }

    public String suffix() {
        return suffix;
    }

    public Optional<String> shard() {
        return shard;
    }

    /**
     * Replaces only the chunk between the last underscore and the first dot, and keeps the rest of
     * the name.
     */
    public String getNumbered(long number) {
        // get the last underscore index
        Assert.hasText(name, "File name must not be empty.");
        int lastUnderscoreIdx = name.lastIndexOf('_');
        int firstDotIdx = name.indexOf('.');
        // Spring Assert throws IllegalArgumentException when the name has no underscore or no dot,
        // or when the last underscore comes after the first dot.
        checkResumePartIndexes(name, lastUnderscoreIdx, firstDotIdx);

        String chunk = name.substring(lastUnderscoreIdx + 1, firstDotIdx);
        String newChunk;
        // For "67_821_data_1.csv" and number 5, the chunk "1" becomes "1-5", giving
        // "67_821_data_1-5.csv". A chunk "resume-3" becomes "resume-5".
        if (chunk.startsWith("resume-")) {
            newChunk = "resume-" + number;
        } else {
            int dashIdxInChunk = chunk.indexOf('-');
            if (dashIdxInChunk == -1) {
                newChunk = chunk + '-' + number;
            } else {
                newChunk = chunk.substring(0, dashIdxInChunk + 1) +'-' + number;
            }
        }
        return name.substring(0, lastUnderscoreIdx + 1) + newChunk + name.substring(firstDotIdx);
    }

    private static void checkResumePartIndexes(String name, int lastUnderscoreIdx, int firstDotIdx) {
        Assert.isTrue(lastUnderscoreIdx != -1, "Invalid file name - it must contain underscore: " + name);
        Assert.isTrue(firstDotIdx != -1, "Invalid file name - it must contain dot: " + name);
        Assert.isTrue(lastUnderscoreIdx < firstDotIdx, "Invalid file name: " + name);
    }

    public static IntermediaryFileName parse(String fileName) {
        // fileName is <syncId>_<logId>_<type>[_s<shard>]_<threadNumber>[-<part>].<format>[.<compression>]
        // type is either data, deleted, archived

        int idxOfDot = fileName.indexOf(".");
        // Only the text before the first dot is split. With no dot, substring throws, and isValid
        // turns that into false.
        String[] chunks = fileName.substring(0, idxOfDot).split("_");

        Long syncId = Long.valueOf(chunks[0]);
        Long logId = Long.valueOf(chunks[1]);
        // The kind is matched by enum constant name after upper-casing, so "data" maps to DATA. An
        // unknown kind throws IllegalArgumentException.
        var type = IntermediaryFileNaming.Type.valueOf(chunks[2].toUpperCase());
        int chunkIdx = 3;
        Optional<String> shard = Optional.empty();
        // A fourth chunk starting with "s" is a shard: "67_1000_data_s1_2" gives shard "1" and
        // thread 2.
        if (chunks[chunkIdx].startsWith("s")) {
            shard = Optional.of(chunks[3].substring(1));
            chunkIdx++;
        }
        int threadNumber;
        int idxOfDash = chunks[chunkIdx].indexOf("-");
        // Text after a dash is dropped, so "1-5" reads as thread 1 and the part number is not
        // kept.
        if (idxOfDash == -1) {
            threadNumber = Integer.parseInt(chunks[chunkIdx]);
        } else {
            threadNumber = Integer.parseInt(chunks[chunkIdx].substring(0, idxOfDash));
        }

        // Upper-casing lets lower-case extensions match the enum names, so "parquet.gzip" gives
        // PARQUET and GZIP.
        String suffix = fileName.substring(idxOfDot + 1).toUpperCase();
        int idxOfDotInSuffix = suffix.indexOf(".");
        Format format;
        Compression compression;
        if (idxOfDotInSuffix != -1) {
            format = Format.valueOf(suffix.substring(0, idxOfDotInSuffix));
            compression = Compression.valueOf(suffix.substring(idxOfDotInSuffix + 1));
        } else {
            format = Format.valueOf(suffix);
            compression = Compression.NONE;
        }

        return new IntermediaryFileName(syncId, logId, threadNumber, format, compression, type, shard);
    }

    public static boolean isValid(String fileName) {
        try {
            parse(fileName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
