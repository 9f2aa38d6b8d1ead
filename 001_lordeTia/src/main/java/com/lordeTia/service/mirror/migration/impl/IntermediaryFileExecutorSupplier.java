/*
 * Builds, for one sync job, a deferred factory for writers that turn mirror data into CSV or
 * Parquet intermediary files. create() does the eager work first: it finds the sync's mirror
 * database, takes its cloud storage config and checks the columns to write, so a column problem
 * fails before any supplier exists. The returned supplier picks the data format, builds the file
 * list and a data type converter, logs the file names, and gives an IntermediaryFileWriterExecutor
 * a function that makes one writer per file. Each writer pairs a format-specific FileWriter with a
 * FileWriterDelegate from the database's FileWriterProvider.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorageConfig;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.FileWriterConfig;
import com.lordeTia.service.mirror.migration.FileWriterDelegate;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetDebugWriter;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetFileWriter;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetSchemaBuilder;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.avro.Schema;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntermediaryFileExecutorSupplier {

  /**
   * Database types whose CSV null quoting can be switched off through the emptyValuesAsNull
   * property; see quoteNullValues.
   */
  private static final ImmutableSet<DatabaseType> EMPTY_VALUES_AS_NULL_CONFIGURABLE = ImmutableSet.of(DatabaseType.SYNAPSE,
      DatabaseType.FABRIC_WAREHOUSE);

  @Autowired
  private TaskLogger taskLogger;

  @Autowired
  private MirrorDatabases mirrorDatabases;
  @Autowired
  private ParquetDebugWriter parquetDebugWriter;
  @Autowired
  private SyncRunInterruptionChecker interruptionChecker;
  /**
   * Read from configuration and passed, together with the per-file row limit, into
   * IntermediaryFileFactory.init when the file list is built.
   */
  @Value("${serviceNow.asyncWorker.dp.threadPool.size}")
  private Integer dpThreadCount;
  @Autowired
  private ParquetSchemaBuilder parquetSchemaBuilder;
  @Autowired
  private AuditColumnsConfig auditColumnsConfig;
  @Autowired
  private ColumnsLogger columnsLogger;
  @Autowired
  private MirrorTableAssertions mirrorTableAssertions;
  @Autowired
  private PropertiesAccessor propertiesAccessor;

  public Supplier<IntermediaryFileWriterExecutor> create(MirrorJobData jobData,
      MirrorColumnsImmutable mirrorColumnsToWrite,
      IntermediaryFileNaming.Type type,
      FileWriter.ColumnOrder columnOrder,
      Optional<String> sourceShard,
      ViewInfo viewInfo) {
    SynchronizationEntity sync = jobData.getSync();
    var mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
    var cloudStorageConfig = mirrorDatabaseWrapper.getCloudStorageConfig();

    // Runs before the supplier is returned, so invalid columns stop the job here and no file list
    // is ever built.
    mirrorTableAssertions.verifyColumnsToWrite(mirrorColumnsToWrite, viewInfo, MirrorTableAssertions.SyncInfo.from(sync));

    // The body runs only when get() is called, and again on each call, so each call builds a fresh
    // file list and executor from the values captured above.
    return () -> {
      // A sync object with no data format set is treated as CSV_FILES.
      var dataFormat = Objects.requireNonNullElse(sync.getSnowObject().getDataFormat(), DataFormat.CSV_FILES);
      var dataFiles = getIntermediaryFiles(jobData, type, sourceShard, dataFormat, mirrorDatabaseWrapper, cloudStorageConfig);

      // Null unless the format is Parquet and the database offers Parquet support; the CSV writer
      // never uses it.
      var dataTypeConverter = getDataTypeConverter(mirrorDatabaseWrapper, dataFormat);

      taskLogger.log("Created intermediary files. Count=%,d, Names=%s",
          dataFiles.size(),
          StringUtilsExtension.join(dataFiles, ","),
          getClass());

      return IntermediaryFileWriterExecutor
          .of(dataFiles,
              intermediaryFile -> {
                var fileWriter = createFileWriter(jobData,
                    mirrorColumnsToWrite,
                    columnOrder,
                    intermediaryFile,
                    dataFormat,
                    cloudStorageConfig,
                    dataTypeConverter);

                FileWriterProvider fileWriterProvider = mirrorDatabaseWrapper.getFileWriterProvider();
                FileWriterDelegate fileWriterDelegate = fileWriterProvider.get();
                // The writer is set on the delegate before the IntermediaryFileWriter wraps it, so
                // the wrapper receives a delegate that already holds its writer.
                fileWriterDelegate.setFileWriter(fileWriter);
                return new IntermediaryFileWriter(intermediaryFile, fileWriterDelegate);
              },
              interruptionChecker
          );
    };
  }

  /**
   * Both branches use the same factory, row limit and thread count and differ only in the
   * compression flag and naming format: Parquet always passes false, while CSV follows
   * cloudStorageConfig.useCompression().
   */
  private ImmutableList<IntermediaryFile> getIntermediaryFiles(MirrorJobData jobData, IntermediaryFileNaming.Type type, Optional<String> sourceShard, DataFormat dataFormat, MirrorDatabaseWrapper mirrorDatabaseWrapper, CloudStorageConfig cloudStorageConfig) {
    ImmutableList<IntermediaryFile> dataFiles;
    if (dataFormat == DataFormat.PARQUET_FILES) {
      dataFiles = new IntermediaryFileFactory(
          mirrorDatabaseWrapper.getIntermediaryFileConfig())
          .init(jobData,
              cloudStorageConfig.getFileMaxRows(),
              dpThreadCount,
              type,
              sourceShard,
              false,
              IntermediaryFileNaming.Format.PARQUET);
    } else {
      dataFiles = new IntermediaryFileFactory(
          mirrorDatabaseWrapper.getIntermediaryFileConfig())
          .init(jobData,
              cloudStorageConfig.getFileMaxRows(),
              dpThreadCount,
              type,
              sourceShard,
              cloudStorageConfig.useCompression(),
              IntermediaryFileNaming.Format.CSV);
    }
    return dataFiles;
  }

  private FileWriter createFileWriter(MirrorJobData jobData, MirrorColumnsImmutable mirrorColumnsToWrite, FileWriter.ColumnOrder columnOrder, IntermediaryFile intermediaryFile, DataFormat dataFormat, CloudStorageConfig cloudStorageConfig, DataTypeConverter dataTypeConverter) {
    FileWriter fileWriter;
    if (dataFormat == DataFormat.PARQUET_FILES) {
      fileWriter = createParquetFileWriter(jobData,
          mirrorColumnsToWrite,
          intermediaryFile,
          cloudStorageConfig,
          dataTypeConverter);
    } else {
      fileWriter = createCsvFileWriter(jobData,
          mirrorColumnsToWrite,
          columnOrder,
          intermediaryFile,
          cloudStorageConfig);
    }
    return fileWriter;
  }

  private FileWriter createCsvFileWriter(MirrorJobData jobData, MirrorColumnsImmutable mirrorColumnsToWrite, FileWriter.ColumnOrder columnOrder, IntermediaryFile intermediaryFile, CloudStorageConfig cloudStorageConfig) {
    // Values are written with ValueConversion.OFF. Null quoting comes from quoteNullValues, and
    // number quoting from QUOTE_NUMBER_VALUES, which defaults to true for a type missing from that
    // map.
    return new CsvFileWriter(
        OutputStreamInitializerFactory.create(jobData.getMirrorDbType(),
            intermediaryFile,
            cloudStorageConfig.useCompression()),
        mirrorColumnsToWrite,
        CsvFileWriter.ValueConversion.OFF,
        quoteNullValues(jobData.getMirrorDbType()),
        FileWriterConfig.QUOTE_NUMBER_VALUES.getOrDefault(jobData.getMirrorDbType(), true),
        columnOrder,
        auditColumnsConfig,
        columnsLogger);
  }

  /**
   * For SYNAPSE or FABRIC_WAREHOUSE with emptyValuesAsNull true (also its default) the result is
   * false. Those types with the property false, and all other types, use their QUOTE_NULL_VALUES
   * entry, defaulting to true. Example: SYNAPSE with the property unset gives false; SYNAPSE with
   * it set false falls through to the map.
   */
  boolean quoteNullValues(DatabaseType mirrorDbType) {
    if (EMPTY_VALUES_AS_NULL_CONFIGURABLE.contains(mirrorDbType) && propertiesAccessor.getBooleanProperty("lordeTia.replication.intermediaryFile.emptyValuesAsNull", true)) {
      return false;
    } else {
      return FileWriterConfig.QUOTE_NULL_VALUES.getOrDefault(mirrorDbType, true);
    }
  }

  private ParquetFileWriter createParquetFileWriter(MirrorJobData jobData,
      MirrorColumnsImmutable mirrorColumnsToWrite,
      IntermediaryFile intermediaryFile,
      CloudStorageConfig cloudStorageConfig,
      DataTypeConverter dataTypeConverter) {
    Schema schema = parquetSchemaBuilder.createSchema(dataTypeConverter, mirrorColumnsToWrite);
    // The stream is always requested without compression, whatever the cloud storage config says,
    // matching the false flag used when the Parquet file list is built.
    return new ParquetFileWriter(
        OutputStreamInitializerFactory.create(jobData.getMirrorDbType(),
            intermediaryFile,
            false),
        mirrorColumnsToWrite,
        schema,
        parquetDebugWriter);
  }

  /**
   * Returns null when the format is not Parquet or when the wrapper offers no Parquet support;
   * otherwise returns the converter from that support.
   */
  private DataTypeConverter getDataTypeConverter(MirrorDatabaseWrapper mirrorDatabaseWrapper, DataFormat dataFormat) {
    if (dataFormat == DataFormat.PARQUET_FILES) {
      return mirrorDatabaseWrapper.parquet()
          .map(MirrorDatabaseWrapper.Parquet::dataTypeConverter)
          .orElse(null);
    }
    return null;
  }
}
