/*
 * Turns mirror columns into an Avro record schema for Parquet output. Each column's Snow type,
 * length and array flag, with its original name and mapping, go through the DataTypeConverter with
 * default options, and the returned type name picks the Avro field type. ParquetConfig decides
 * whether timestamps become timestamp-millis longs or strings.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.springframework.stereotype.Component;

/**
 * Builds the record schema "LordeTiaData" with one field per column, in column order, so field
 * positions match RecordRowAvroRecord's indexes.
 */
@Component
public class ParquetSchemaBuilder {

    private final ParquetConfig parquetConfig;

    public ParquetSchemaBuilder(ParquetConfig parquetConfig) {
        this.parquetConfig = parquetConfig;
    }

    public Schema createSchema(DataTypeConverter dataTypeConverter,
                               MirrorColumnsImmutable mirrorColumns) {
        SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record("LordeTiaData").fields();
        // Fields are appended in iteration order; Avro rejects a record with two fields of the
        // same name.
        mirrorColumns.forEach(mirrorColumn -> {
            MirrorDataType mirrorDbType = dataTypeConverter.convert(new SnowDataType(mirrorColumn.getSnowType(),
                            mirrorColumn.getLength(),
                            mirrorColumn.isArray()),
                    mirrorColumn.getOriginalName(),
                    mirrorColumn.getMapping(),
                    DataTypeConverterOptions.DEFAULT
            );
            defineField(fields, mirrorColumn, mirrorDbType);
        });
        return fields.endRecord();
    }

    private void defineField(SchemaBuilder.FieldAssembler<Schema> fields,
                             MirrorColumn mirrorColumn,
                             MirrorDataType mirrorDbType) {
        // Every branch makes the field nullable with no default, so a value absent from a row is
        // written as null instead of failing.
        SchemaBuilder.FieldBuilder<Schema> field = fields.name(mirrorColumn.getName());

        // Type names match exactly and case-sensitively; any name not listed becomes a string
        // field.
        if ("int".equals(mirrorDbType.getTypeName())) {
            field.type().nullable().intType().noDefault();
        } else if ("long".equals(mirrorDbType.getTypeName())) {
            field.type().nullable().longType().noDefault();
        } else if ("boolean".equals(mirrorDbType.getTypeName())) {
            field.type().nullable().booleanType().noDefault();
        } else if (("timestamp_millis".equals(mirrorDbType.getTypeName())) && parquetConfig.getParquetDateTimeFormat() == ParquetDateTimeFormat.TIMESTAMP_MILLIS) {
            field.type(SchemaBuilder.builder()
                            .nullable()
                            .longBuilder()
                            .prop("logicalType", "timestamp-millis")
                            .endLong())
                    .noDefault();
        } else {
            field.type().nullable().stringType().noDefault();
        }
    }
}
