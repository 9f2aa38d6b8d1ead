/*
 * Helpers that describe an Avro record's first field as short text; getFirstField picks the field
 * and getTypeHumanReadable turns it into a label for log messages.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import java.util.List;
import java.util.Optional;

import org.apache.avro.Schema;

public final class AvroUtils {
    private AvroUtils() {
    }

    /**
     * A null schema or one with no fields gives empty, so the result can go straight into
     * getTypeHumanReadable.
     */
    public static Optional<Schema.Field> getFirstField(Schema schema) {
        if (schema == null || schema.getFields().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(schema.getFields().getFirst());
    }

    public static String getTypeHumanReadable(Optional<Schema.Field> maybeField) {
        return maybeField.map(field -> {
                    String result = "";
                    Schema schema = field.schema();
                    // A union is described by its first branch only; a plain type is wrapped in a
                    // list so both cases share one path. Example: a long with logicalType
                    // timestamp-millis gives its type name plus " (timestamp-millis)".
                    List<Schema> types = schema.getType() == Schema.Type.UNION ? schema.getTypes() : List.of(schema);
                    if (!types.isEmpty()) {
                        Schema type = types.getFirst();
                        result += type.getType();
                        String logicalType = type.getProp("logicalType");
                        if (logicalType != null) {
                            result += " (" + logicalType + ")";
                        }
                    }
                    return result;
                })
                .orElse("");
    }
}
