/*
 * Names cloud files from the current UTC time, to the millisecond, after a directory prefix and an
 * optional dash, then a dot and the file's suffix. create is synchronized and remembers the last
 * millisecond it used. When two calls on one instance land in the same millisecond, the second
 * waits a millisecond and tries again, so the names differ. InstantSupplier holds both the time
 * source and the wait, so either can be replaced.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudFileNameTimestamp implements CloudFileName {

    /**
     * The zone is fixed to UTC, so names do not depend on the host's zone. Underscores and dashes
     * keep colons and spaces out of names.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS").withZone(ZoneId.of("UTC"));
    private static final Logger logger = LoggerFactory.getLogger(CloudFileNameTimestamp.class);
    private final boolean dashPrefix;
    private final InstantSupplier currentTimeSupplier;
    /**
     * Zero until the first call, then the epoch millisecond of the last name handed out.
     */
    private long lastEpochMillis = 0;
    public CloudFileNameTimestamp(boolean dashPrefix) {
        this(new DefaultInstantSupplier(), dashPrefix);
    }

    public CloudFileNameTimestamp(InstantSupplier currentTimeSupplier, boolean dashPrefix) {
        this.currentTimeSupplier = currentTimeSupplier;
        this.dashPrefix = dashPrefix;
    }

    @Override
    public synchronized String create(String dataDirPrefix, IntermediaryFile intermediaryFile) {
        Instant instant = currentTimeSupplier.get();
        long instantEpochMillis = instant.toEpochMilli();
        String newFileName = getNewFileName(dataDirPrefix, intermediaryFile, instant);
        // An equal millisecond would repeat the previous name, so the method sleeps and recurses
        // until the supplier returns a later instant.
        if (lastEpochMillis == instant.toEpochMilli()) {
            currentTimeSupplier.sleepForOneMillisecond();
            return create(dataDirPrefix, intermediaryFile);
        }
        lastEpochMillis = instantEpochMillis;
        return newFileName;
    }

    private String getNewFileName(String dataDirPrefix, IntermediaryFile intermediaryFile, Instant instant) {
        // With prefix "t/data/", dashPrefix true and suffix "csv", the name is "t/data/-", then
        // the timestamp, then ".csv". A null file still leaves the trailing dot.
        return dataDirPrefix + (dashPrefix?"-":"") + formatter.format(instant) + "." + (intermediaryFile != null? intermediaryFile.fileNameSuffix() : "");
    }

    public interface InstantSupplier {
        Instant get();
        void sleepForOneMillisecond();
    }

    public static class DefaultInstantSupplier implements InstantSupplier {

        private final Supplier<Instant> currentTimeSupplier;

        public DefaultInstantSupplier() {
            this.currentTimeSupplier = () -> ZonedDateTime.now().toInstant();
        }

        public DefaultInstantSupplier(Supplier<Instant> currentTimeSupplier) {
            this.currentTimeSupplier = currentTimeSupplier;
        }

        @Override
        public Instant get() {
            return currentTimeSupplier.get();
        }

        @Override
        public void sleepForOneMillisecond() {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                logger.info("A thread failed to sleep.", e);
            }
        }
    }
}
