/*
 * Migration variant that writes through intermediary files, letting callers set a supplier for the
 * writer executor, reset the executor and read the file storage name.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.mirror.migration.Migration;

import java.util.function.Supplier;

public interface IntermediaryFileMigration extends Migration {

    void setIntermediaryFileWriterExecutorSupplier(Supplier<IntermediaryFileWriterExecutor> intermediaryFileWriterExecutorSupplier);

    void resetIntermediaryFileWriterExecutor();

    String getFileStorageName();
}
