/*
 * Owns the writers for a job's intermediary files and routes work to them. doWithIntermediateFile
 * and callWithIntermediateFile go through a PerResourceMutex built over the same list and the
 * run's interruption check, while the forEach methods walk the list directly. Instances come only
 * from of, which builds one writer per file and closes those already built if any creation fails.
 * cleanup and closeAllWriters visit every writer even after failures and report the first.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.util.thread.concurrency.PerResourceMutex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntermediaryFileWriterExecutor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Built over the same list as intermediaryFileWriters and given interruptionChecker::check as
     * a callback.
     */
    private final PerResourceMutex<IntermediaryFileWriter> perResourceMutex;
    private final List<IntermediaryFileWriter> intermediaryFileWriters;

    private IntermediaryFileWriterExecutor(List<IntermediaryFileWriter> intermediaryFileWriters, SyncRunInterruptionChecker interruptionChecker) {
        this.intermediaryFileWriters = intermediaryFileWriters;
        perResourceMutex = new PerResourceMutex<>(intermediaryFileWriters, interruptionChecker::check);
    }

    /**
     * Same as callWithIntermediateFile, except that the function's result is dropped.
     */
    public <T> void doWithIntermediateFile(Function<IntermediaryFileWriter, T> f) {
        perResourceMutex.run(f);
    }

    public <T> T callWithIntermediateFile(Function<IntermediaryFileWriter, T> f) {
        return perResourceMutex.call(f);
    }

    public void forEach(Consumer<IntermediaryFileWriter> consumer) {
        intermediaryFileWriters.forEach(consumer);
    }

    /**
     * Passes each writer with its list index, which matches the order of the files given to of.
     */
    public void forEach(BiConsumer<Integer, IntermediaryFileWriter> consumer) {
        for (int i = 0; i < intermediaryFileWriters.size(); i++) {
            consumer.accept(i, intermediaryFileWriters.get(i));
        }
    }

    /**
     * A failing writer does not stop the loop. Every failure is logged, and after all writers were
     * visited only the first is rethrown, wrapped in LordeTiaException.
     */
    public void cleanup(Consumer<IntermediaryFileWriter> consumer) {
        Exception firstEx = null;
        for (IntermediaryFileWriter intermediaryFileWriter : intermediaryFileWriters) {
            try {
                consumer.accept(intermediaryFileWriter);
            } catch (Exception e) {
                logger.info("Failed to cleanup intermediate file writer.", e);
                if (firstEx == null) {
                    firstEx = e;
                }
            }
        }
        if (firstEx != null) {
            throw new LordeTiaException("Failed to cleanup intermediate file writer.", firstEx);
        }
    }

    public void closeAllWriters() {
        // An IOException from close is already wrapped by IntermediaryFileWriter.close. It arrives
        // here and is wrapped again with the same message, then once more by cleanup.
        cleanup(intermediaryFileWriter -> {
            FileWriter fileWriter = intermediaryFileWriter.getFileWriter();
            try {
                intermediaryFileWriter.close();
            } catch (Exception e) {
                throw new LordeTiaException(
                        "Failed to close file: " + fileWriter.getFile().getAbsolutePath(), e
                );
            }
        });
    }

    public static IntermediaryFileWriterExecutor of(
            ImmutableList<IntermediaryFile> intermediaryFiles,
            Function<IntermediaryFile, IntermediaryFileWriter> initializer,
            SyncRunInterruptionChecker interruptionChecker
    ) {
        List<IntermediaryFileWriter> intermediaryFileWriters = new ArrayList<>(intermediaryFiles.size());
        try {
            for (IntermediaryFile intermediaryFile : intermediaryFiles) {
                intermediaryFileWriters.add(initializer.apply(intermediaryFile));
            }
        } catch (Exception e) {
            // Example: with three files and a failure on the third, the two writers already built
            // are closed. Any errors from closing them are attached to the original exception as
            // suppressed, and the original is rethrown.
            for (IntermediaryFileWriter intermediaryFileWriter : intermediaryFileWriters) {
                try {
                    intermediaryFileWriter.close();
                } catch (RuntimeException closeEx) {
                    e.addSuppressed(closeEx);
                }
            }
            throw e;
        }
        return new IntermediaryFileWriterExecutor(intermediaryFileWriters, interruptionChecker);
    }

}
