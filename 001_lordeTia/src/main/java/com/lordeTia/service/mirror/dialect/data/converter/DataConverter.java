package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import java.util.List;

public interface DataConverter {

    /**
     * For callers that do not track conversions.
     */
    DataConvertedCallback NOOP_DATA_CONVERTER_CALLBACK = new DataConvertedCallback(){};

    boolean isConversionRequired(String snowDataType, int flags);

    Object convertData(String snowDataType, int flags, String value, DataConvertedCallback callback);

    /**
     * @param snowDataType - the snow data type of the value to be converted
     * @param valueConverter - the value converter
     */
    void registerValueConverter(String snowDataType, ValueConverter<?> valueConverter);

    /**
     * @param snowDataType - the snow data type of the value to be converted
     * @param flags - any flags that need to be present in order to convert the value
     * @param valueConverter - the value converter
     */
    void registerValueConverter(String snowDataType, int flags, ValueConverter<?> valueConverter);

    List<String> getConverters();

    /**
     * The method is empty by default, so subclasses override only what they need.
     */
    abstract class DataConvertedCallback {
        public void valueConverted(String type, int flags, String value, Object convertedValue, String converter) {
        }
    }

    /**
     * Bit values combined by adding. AbstractDataConverter requires the sum to match exactly, e.g.
     * IS_DATE_TIME + CONVERT_TO_CALENDAR = 3.
     */
    class Flag {
        public static final int IS_DATE_TIME = 1;
        public static final int CONVERT_TO_CALENDAR = 2;
    }
}
