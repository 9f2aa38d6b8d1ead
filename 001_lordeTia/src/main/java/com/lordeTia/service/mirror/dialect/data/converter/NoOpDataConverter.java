/*
 * DataConverter that never converts anything. Registrations are silently dropped, values are
 * returned as given, the callback is never invoked, and no converters are listed.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import java.util.List;

public class NoOpDataConverter implements DataConverter {
    @Override
    public boolean isConversionRequired(String sfDataType, int flags) {
        // Always false, matching the fact that convertData never alters a value.
        return false;
    }

    @Override
    public Object convertData(String snowDataType, int flags, String value, DataConvertedCallback callback) {
        return value;
    }

    @Override
    public void registerValueConverter(String snowDataType, ValueConverter<?> valueConverter) {
    }

    @Override
    public void registerValueConverter(String snowDataType, int flags, ValueConverter<?> valueConverter) {
    }

    @Override
    public List<String> getConverters() {
        return List.of();
    }
}
