/*
 * Holds, for each snow data type, an ordered list of value converters, each tagged with a flag
 * mask. Subclasses register converters during initialisation. convertData later runs every
 * converter whose mask matches the call's flags and reports each conversion to the callback.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataConverter implements DataConverter {

    /**
     * Insertion order within each list is registration order, and that order decides which result
     * wins in convertData.
     */
    private final Map<String, List<FlaggedValueConverter>> valueConverterMap = new HashMap<>();

    @Override
    public boolean isConversionRequired(String snowDataType, int flags) {
        // Flags are ignored here: this returns true whenever any converter is registered for the
        // type, even if none would match the given flags.
        return valueConverterMap.containsKey(snowDataType);
    }

    @Override
    public Object convertData(String snowDataType, int flags, String value, DataConvertedCallback callback) {
        // Starts as the raw string, so unregistered or unmatched types come back unchanged.
        Object convertedValue = value;
        List<FlaggedValueConverter> flaggedValueConverters = valueConverterMap.get(snowDataType);
        if (flaggedValueConverters != null) {
            for (FlaggedValueConverter flaggedValueConverter : flaggedValueConverters) {
                // check that the only flag(s) specified are present
                if (flaggedValueConverter.flags == 0 || flaggedValueConverter.flags == flags) {
                    convertedValue = flaggedValueConverter.valueConverter.convertValue(value);
                    callback.valueConverted(snowDataType, flags, value, convertedValue, flaggedValueConverter.valueConverter.toString());
                }
            }
        }
        return convertedValue;
    }

    @Override
    public void registerValueConverter(String snowDataType, ValueConverter<?> valueConverter) {
        registerValueConverter(snowDataType, 0, valueConverter);
    }

    @Override
    public void registerValueConverter(String snowDataType, int flags, ValueConverter<?> valueConverter) {
        // Creates the list on first registration; registering again appends a new entry rather
        // than replacing the old one.
        valueConverterMap.computeIfAbsent(snowDataType, it -> new ArrayList<>(0));
        valueConverterMap.get(snowDataType).add(new FlaggedValueConverter(flags, valueConverter));
    }

    @Override
    public List<String> getConverters() {
        ImmutableList.Builder<String> list = ImmutableList.builder();
        // Entries are grouped by type in HashMap iteration order, not in registration order across
        // types.
        for (Map.Entry<String, List<FlaggedValueConverter>> e : valueConverterMap.entrySet()) {
            if (e.getValue() != null) {
                for (FlaggedValueConverter flaggedValueConverter : e.getValue()) {
                    list.add(e.getKey() + ": " + flaggedValueConverter);
                }
            }
        }

        return list.build();
    }

    private record FlaggedValueConverter(int flags, ValueConverter<?> valueConverter) {
        @Override
        public String toString() {
            // Prints as "converter:flags", or "unknown" when no converter is set.
            return (valueConverter == null) ? "unknown" : (valueConverter + ":" + flags);
        }
    }
}
