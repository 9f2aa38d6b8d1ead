package com.lordeTia.mirrordb.conversion.definition;

import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;

import java.util.LinkedHashMap;

/**
 * The mirror data types of one converter definition by ServiceNow type (and column), in the order
 * the definition lists them.
 */
public class ConversionMap extends LinkedHashMap<ConversionKey, MirrorDataType> {

    public static ConversionMap of(ConversionKey key, MirrorDataType mirrorDataType) {
        ConversionMap map = new ConversionMap();
        map.put(key, mirrorDataType);
        return map;
    }

    /**
     * The mapping of a type that is not narrowed to a column, or null.
     */
    public MirrorDataType getMappingWithoutName(String snowTypeName) {
        return get(new ConversionKey(snowTypeName, null));
    }
}
