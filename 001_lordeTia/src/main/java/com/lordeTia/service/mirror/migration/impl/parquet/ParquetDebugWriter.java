/*
 * Finds which column of a row made a Parquet write fail. For each column it builds a one-column
 * schema with ParquetSchemaBuilder, wraps just that value in a RecordRowAvroRecord and writes it
 * to an in-memory Parquet file; each column whose write throws is logged through TaskLogger with
 * its type and value class. The converter comes from DataConverterProvider, so a job must be held
 * when debug runs.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.function.Consumer;

import org.apache.avro.Schema;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ParquetDebugWriter {

    /**
     * When false, the logged value is replaced by a hint naming this property.
     */
    @Value("${lordeTia.mirrorTable.logFailingRecord:false}")
    private boolean logFailingRecord;

    /**
     * When false, the row's sys_id is logged as Unknown.
     */
    @Value("${lordeTia.mirrorTable.logFailingRecordSysId:true}")
    private boolean logFailingRecordSysId;

    @Autowired
    private ParquetSchemaBuilder parquetSchemaBuilder;

    @Autowired
    private DataConverterProvider dataConverterProvider;

    @Autowired
    private TaskLogger taskLogger;

    public void debug(ParquetFileWriter.RecordRowAvroRecord row, Schema schema) {
        DataTypeConverter dataTypeConverter = dataConverterProvider.dataTypeConverter();
        // Read once before the loop so every log line for this row carries the same sys_id.
        String sysId = getSysId(row);
        withEachField(row, schema, rowField -> {
            MirrorColumn mirrorColumn = rowField.mirrorColumn();
            Schema.Field field = rowField.field();
            Object value = rowField.value();

            // The schema is built from this column alone with the same converter, so the value is
            // checked against the type this column is given.
            MirrorColumnsImmutable singleMirrorColumns = MirrorColumns.of(mirrorColumn).toImmutable();
            Schema singleColumnSchema = parquetSchemaBuilder.createSchema(dataTypeConverter, singleMirrorColumns);
            ParquetFileWriter.RecordRowAvroRecord avroRow = new ParquetFileWriter.RecordRowAvroRecord(singleMirrorColumns, singleColumnSchema);
            avroRow.setRow(new RecordRow(mirrorColumn.getName(), value));

            // Settings match ParquetFileWriter's (SNAPPY, 134,217,728-byte row groups, 1 MiB
            // pages); the bytes are thrown away and only success or failure counts. Closing
            // happens inside the try, so errors raised while flushing at close are caught too.
            try (ParquetWriter<ParquetFileWriter.RecordRowAvroRecord> debuggingWriter = AvroParquetWriter
                    .<ParquetFileWriter.RecordRowAvroRecord>builder(new InMemoryParquetOutputFile())
                    .withSchema(singleColumnSchema)
                    .withCompressionCodec(CompressionCodecName.SNAPPY)
                    .withRowGroupSize(128 * 1024 * 1024)
                    .withPageSize(1024 * 1024)
                    .build()) {
                debuggingWriter.write(avroRow);
            } catch (Exception e) {
                // The failure is logged and the loop goes on, so several faulty columns in one row
                // are all reported.
                taskLogger.log(ExceptionUtils.getConcatenatedMessages(e), getClass());
                taskLogger.log("Field: %s, Type: %s, Value type: %s, Value: %s, SysId: %s",
                        field.name(),
                        AvroUtils.getTypeHumanReadable(AvroUtils.getFirstField(singleColumnSchema)),
                        value == null ? "null" : value.getClass().getName(),
                        logFailingRecord ? value : "Logging not enabled. See lordeTia.mirrorTable.logFailingRecord",
                        logFailingRecordSysId ? sysId : "Unknown",
                        getClass());
            }
        });
    }

    /**
     * Every column is scanned and the last one named sys_id wins; joining with an empty string
     * turns a null value into "null".
     */
    private String getSysId(ParquetFileWriter.RecordRowAvroRecord row) {
        String sysId = "Unknown";
        for (int j = 0; j < row.getMirrorColumns().size(); j++) {
            if ("sys_id".equals(row.getMirrorColumns().get(j).getName())) {
                sysId = row.get(j) + "";
            }
        }
        return sysId;
    }
    private void withEachField(ParquetFileWriter.RecordRowAvroRecord row, Schema schema, Consumer<RowField> consumer) {
        MirrorColumnsImmutable mirrorColumns = row.getMirrorColumns();
        // Index i serves both the column and row.get(i), relying on the record's columns and
        // values sharing one order.
        for (int i = 0; i < mirrorColumns.size(); i++) {
            MirrorColumn mirrorColumn = mirrorColumns.get(i);

            Schema.Field field = schema.getField(mirrorColumn.getName());
            Object value = row.get(i);

            consumer.accept(new RowField(row, mirrorColumn, field, value));
        }
    }

    record RowField(ParquetFileWriter.RecordRowAvroRecord row, MirrorColumn mirrorColumn, Schema.Field field, Object value) {}
}
