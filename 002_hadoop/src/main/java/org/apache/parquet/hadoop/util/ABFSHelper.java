/*
 * Reaches the raw stream underneath a Parquet reader's input stream and, when that stream is the
 * ABFS input stream, passes it each read range's start offset and prefetch length by reflection.
 * The constructor unwraps two layers: the reader's FSDataInputStream, then the metrics wrapper's
 * "is" field, whose own wrapped stream is the raw one. If either step fails, the optimization
 * switches off for that instance. Call setRangeLengths on the whole part list before
 * setParquetRangeSettings, because the latter sends the prefetch length that the former computes.
 * The reflected Field and Method objects are cached in static fields that all instances share.
 */
package org.apache.parquet.hadoop.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.SeekableInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes Parquet read range settings to the underlying ABFS input stream through reflection.
 */
public class ABFSHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ABFSHelper.class);
    private int readAheadMaxIgnoredGap;
    private boolean optimizationEnabled;
    private InputStream wrappedStream;

    /**
     * Looked up on first use and reused for every later call, by every instance.
     */
    private static Method setParquetRangeSettingsMethod = null;
    private static Method unsetParquetRangeSettingsMethod = null;
    private static Field inputStreamField = null;

    private static String abfsInputStreamName = "shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs.services.AbfsInputStream";

    public static final String PARQUET_ABFS_READAHEAD_MAX_IGNORED_GAP = "parquet.abfs.readahead.maxIgnoredGap";
    public static final String PARQUET_ABFS_READAHEAD_OPTIMIZATION_ENABLED = "parquet.abfs.readahead.optimization.enabled";
    public static int DEFAULT_PARQUET_ABFS_READAHEAD_MAX_IGNORED_GAP = 2 * 1024 * 1024; // 2 MB
    public static boolean DEFAULT_PARQUET_ABFS_READAHEAD_OPTIMIZATION_ENABLED = true;

    /**
     * When optimizationEnabled is true, f must be a DelegatingSeekableInputStream wrapping an
     * FSDataInputStream, since the cast below happens outside any catch.
     */
    public ABFSHelper(SeekableInputStream f, int readAheadMaxIgnoredGap, boolean optimizationEnabled) {
        this.readAheadMaxIgnoredGap = readAheadMaxIgnoredGap;
        this.optimizationEnabled = optimizationEnabled;

        if (optimizationEnabled) {
            this.wrappedStream = getWrappedStreamFromFSInputStreamWithMetrics(((DelegatingSeekableInputStream) f).getStream());
            if (this.wrappedStream == null) {
                this.optimizationEnabled = false;
            }
        }
    }

    private static InputStream getWrappedStreamFromFSInputStreamWithMetrics(InputStream inputStream) {
        try {
            InputStream wrappedStream = ((FSDataInputStream) inputStream).getWrappedStream();
            // Any stream that is not the metrics wrapper yields null, which makes the constructor
            // turn the optimization off.
            if(!wrappedStream.getClass().getName().equals("com.databricks.spark.metrics.FSInputStreamWithMetrics")) {
                LOG.debug("ABFS improvements are disabled due to FileSystemWithMetrics disable");
                return null;
            }

            // The field is resolved against the first wrapper's class and then reused for every
            // later wrapper.
            Field classField = inputStreamField;
            if (classField == null) {
                classField = wrappedStream.getClass().getDeclaredField("is");
                classField.setAccessible(true);
                inputStreamField = classField;
            }

            return ((FSDataInputStream) classField.get(wrappedStream)).getWrappedStream();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOG.error("Couldn't get wrapped stream from {} class.", inputStream.getClass().getName(), e);
            return null;
        }
    }

    public void setParquetRangeSettings(ParquetFileReader.ConsecutivePartList consecutivePartList) {
        if (!optimizationEnabled) {
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("setParquetRangeSettings requested for instance = {} for inputStream = {}",
                    consecutivePartList.hashCode(), wrappedStream.toString());
        }

        // Streams of any other class are left untouched, so this call does nothing for them.
        if (wrappedStream.getClass().getName().equals(abfsInputStreamName)) {
            Method setNameMethod = setParquetRangeSettingsMethod;
            try {
                if (setNameMethod == null) {
                    setNameMethod = wrappedStream.getClass().getMethod("setParquetRangeSettings", long.class, long.class);
                    setParquetRangeSettingsMethod = setNameMethod;
                }
                // Sends two longs: the part's start offset and the prefetching length set by
                // setRangeLengths.
                setNameMethod.invoke(wrappedStream, consecutivePartList.getOffset(), consecutivePartList.getPrefetchingLength());
            } catch (ReflectiveOperationException e) {
                // A failed lookup or call is only logged, and the read goes on without range
                // settings.
                LOG.error("setParquetRangeSettings method was not found in class: " + wrappedStream.getClass().getName(), e);
            }
        }
    }

    public void unsetParquetRangeSettings() {
        if (!optimizationEnabled) {
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("unsetParquetRangeSettings requested for inputStream = {}", wrappedStream.toString());
        }

        if (wrappedStream.getClass().getName().equals(abfsInputStreamName)) {
            Method unsetNameMethod = unsetParquetRangeSettingsMethod;
            try {
                if (unsetNameMethod == null) {
                    unsetNameMethod = wrappedStream.getClass().getMethod("unsetParquetRangeSettings");
                    unsetParquetRangeSettingsMethod = unsetNameMethod;
                }
                unsetNameMethod.invoke(wrappedStream);
            } catch (ReflectiveOperationException e) {
                LOG.error("unsetParquetRangeSettings method was not found in class: " + wrappedStream.getClass().getName(), e);
            }
        }
    }

    public void setRangeLengths(List<ParquetFileReader.ConsecutivePartList> allParts) {
        if (!optimizationEnabled) {
            return;
        }
        // Long.MAX_VALUE stands for "no later part", so the last part always ends its own range.
        long lastElementOffset = Long.MAX_VALUE;
        long lastRangeOffset = Long.MAX_VALUE;

        // Walks backwards so that each part knows where the range holding the following part ends.
        // Example with a 2 MB gap: A [0,100), B [150,300), C [5000000,5000100). C gets length 100.
        // B is more than 2 MB before C, so its range ends at 300 and its length is 150. A is 50
        // bytes before B, so it stays in B's range with length 300.
        for (int i = allParts.size() - 1; i >= 0; --i) {
            // This is the distance from this part's end to the next part's start. Only a gap
            // larger than the threshold starts a new range.
            if ((lastElementOffset - allParts.get(i).endPos()) > readAheadMaxIgnoredGap) {
                lastRangeOffset = allParts.get(i).endPos();
            }
            allParts.get(i).setPrefetchingLength(lastRangeOffset - allParts.get(i).getOffset());
            lastElementOffset = allParts.get(i).getOffset();

            if (LOG.isTraceEnabled()) {
                LOG.trace("Range settings for {}: offset = {}, length = {}, prefetchingLength = {}",
                        wrappedStream.toString(), allParts.get(i).getOffset(),
                        allParts.get(i).endPos() - allParts.get(i).getOffset(), allParts.get(i).getPrefetchingLength());
            }
        }
    }

    @VisibleForTesting
    public void enableOptimizationEnabled() {
        this.optimizationEnabled = true;
    }
}
