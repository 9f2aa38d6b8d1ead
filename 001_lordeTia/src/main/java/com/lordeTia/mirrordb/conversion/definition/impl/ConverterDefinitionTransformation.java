/*
 * Static helpers that build new ConverterDefinition objects from an existing one. get renames
 * Mirror types through a case-insensitive TypesToChange table in both the conversion map and the
 * fallbacks. lengthDefinition swaps byte-based length definitions on fallbacks.
 * limitVarcharFallbacks drops "(max)" fallbacks and appends a bounded varchar fallback. Each
 * returns either a new definition or the input itself, and none writes to the input's fallback
 * list.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;
import com.lordeTia.mirrordb.conversion.definition.parser.LengthDefinition;
import com.lordeTia.mirrordb.conversion.definition.parser.LengthUnit;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConverterDefinitionTransformation {

    public static ConverterDefinition get(ConverterDefinition def, TypesToChange typesToChange) {
        ConversionMap newConversionMap = new ConversionMap();
        // Keys are copied unchanged; only the MirrorDataType values pass through tweak.
        def.getConversionMap().forEach((key, value) -> newConversionMap.put(key, tweak(value, typesToChange)));

        List<FallbackDefinition> newFallbacks = CollectionUtils.newArrayList(def.getFallbacks(), fallback -> {
            return FallbackDefinition.createWithChangedDataType(fallback, tweak(fallback.getMirrorDataType(), typesToChange));
        });


        return new ConverterDefinition(newConversionMap, newFallbacks);
    }

    /**
     * A type whose name is absent from the table comes back as the same instance; otherwise a
     * renamed copy is built by MirrorDataType.newWithChangedTypeName.
     */
    public static MirrorDataType tweak(MirrorDataType type, TypesToChange typesToChange) {
        if (!typesToChange.shouldConvert(type.getTypeName())) {
            return type;
        }

        return MirrorDataType.newWithChangedTypeName(typesToChange.getChangedType(type.getTypeName()), type);
    }

    public static class TypesToChange {
        /**
         * Keys are stored lower-cased so lookups ignore case: after put("NVARCHAR", "text"),
         * shouldConvert("nvarchar") is true and getChangedType("NVarChar") returns "text". A null
         * type is ignored by put.
         */
        private final Map<String, String> map = new HashMap<>();

        public void put(String type, String changedType) {
            if (type == null) {
                return;
            }

            map.put(type.toLowerCase(), changedType);
        }

        public boolean shouldConvert(String type) {
            if (type == null) {
                return false;
            }

            return map.containsKey(type.toLowerCase());
        }

        public String getChangedType(String type) {
            return shouldConvert(type)
                    ? map.getOrDefault(type.toLowerCase(), type)
                    : type;
        }
    }

    /**
     * A null byteLengthDef leaves the definition untouched. Otherwise each fallback whose unit is
     * BYTE gets byteLengthDef, while other or null length definitions and the conversion map stay
     * as they are.
     */
    public static ConverterDefinition lengthDefinition(ConverterDefinition def, LengthDefinition byteLengthDef) {
        if (byteLengthDef == null) {
            return def;
        }

        ConversionMap conversionMap = def.getConversionMap();
        List<FallbackDefinition> fallbacks = def.getFallbacks();

        fallbacks = fallbacks.stream()
                .map(fallback -> {
                    if (fallback.getLengthDefinition() != null && fallback.getLengthDefinition().unit() == LengthUnit.BYTE) {
                        return FallbackDefinition.createWithChangedLengthDefinition(fallback, byteLengthDef);
                    }

                    return fallback;
                })
                .toList();

        return new ConverterDefinition(conversionMap, fallbacks);
    }

    public static ConverterDefinition limitVarcharFallbacks(ConverterDefinition def, int maxLength) {
        // With no fallbacks at all, nothing is removed and no varchar fallback is appended.
        if (def.getFallbacks().isEmpty()) {
            return def;
        }

        // Collected into an ArrayList so the varchar fallback can be appended below; for example,
        // a type named "nvarchar(max)" is dropped here.
        List<FallbackDefinition> newFallbacks = def.getFallbacks().stream()
                .filter(fallback -> !fallback.getMirrorDataType().getTypeName().contains("(max)"))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        // Taken from the first fallback in list order that has a length definition, including
        // removed ones, with one byte per character when none has one.
        LengthDefinition lengthDefinition = def.getFallbacks().stream()
                .map(FallbackDefinition::getLengthDefinition)
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> new LengthDefinition(1, LengthUnit.BYTE));

        // The appended fallback has no maxLength, has inheritLength and forArray both false, and
        // uses a varchar type constructed with maxLength.
        newFallbacks.add(new FallbackDefinition(new MirrorDataType("varchar", maxLength), null, false, false, lengthDefinition));

        return new ConverterDefinition(def.getConversionMap(), newFallbacks);
    }
}
