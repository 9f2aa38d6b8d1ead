package com.lordeTia.service.mirror.dialect.dataType;

import java.util.Set;

/**
 * Snowflake
 * For Iceberg tables, time types are set to 6 digits of fractional seconds (microseconds)
 * and strings have no length.
 */
public class SnowflakeDataTypeConverter extends DefaultDataTypeConverter {

    private static final Set<String> MICROSECOND_TYPES = Set.of(
            "TIMESTAMP_NTZ",
            "TIMESTAMP_LTZ",
            "TIME"
    );

    private static final int MICROSECOND_PRECISION = 6;

    @Override
    protected MirrorDataType adjust(MirrorDataType mirrorType, DataTypeConverterOptions converterOptions) {
        // Without options, or with Iceberg off, the type passes through unchanged.
        if (converterOptions == null || !converterOptions.iceberg()) {
            return mirrorType;
        }

        // Upper-cased so matching against the constant names ignores case.
        final String typeName = mirrorType.getTypeName().toUpperCase();
        if (MICROSECOND_TYPES.contains(typeName)) {
            // Any existing length is replaced, e.g. TIMESTAMP_NTZ(9) becomes TIMESTAMP_NTZ(6).
            return mirrorType.withLength(MICROSECOND_PRECISION);
        }

        // Remove length from string
        if ("VARCHAR".equals(typeName) && mirrorType.getLength() != null) {
            return mirrorType.withLength(null);
        }

        return mirrorType;
    }

}
