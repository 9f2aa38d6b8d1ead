/*
 * Describes one fallback rule: the Mirror type to use, an optional maximum Snow length, and
 * whether array types match. getMatchingMirrorType decides whether a Snow type fits, and returns
 * the configured type, a copy carrying the Snow length, or null. The static factories copy a rule
 * and swap only its Mirror type or only its length definition, because every field is final.
 */
package com.lordeTia.mirrordb.conversion.definition;

import com.lordeTia.mirrordb.conversion.definition.parser.LengthDefinition;
import com.lordeTia.mirrordb.conversion.definition.parser.LengthUnit;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

public class FallbackDefinition {

    /**
     * Null means the rule never matches a non-array type, because the check below treats a missing
     * maximum as no match.
     */
    private final Integer maxLength;
    private final boolean inheritLength;
    private final LengthDefinition lengthDefinition;
    private final boolean forArray;
    private final MirrorDataType mirrorDataType;

    public FallbackDefinition(MirrorDataType mirrorDataType,
                              Integer maxLength,
                              boolean inheritLength,
                              boolean forArray,
                              LengthDefinition lengthDefinition) {

        this.mirrorDataType = mirrorDataType;
        this.maxLength = maxLength;
        this.inheritLength = inheritLength;
        this.forArray = forArray;
        this.lengthDefinition = lengthDefinition;
    }

    public MirrorDataType getMirrorDataType() {
        return mirrorDataType;
    }

    /**
     * Arrays are decided by forArray alone and skip the length check. A non-array type needs both
     * a maxLength and a Snow length no larger than it. Example: maxLength 4000, Snow length 100,
     * inheritLength true, and a BYTE unit with 3 bytes per character give a copy with length 300,
     * while a Snow length of 5000 gives null.
     */
    public MirrorDataType getMatchingMirrorType(SnowDataType snowType) {
        if (snowType.isArray()) {
            MirrorDataType matchingType = null;

            if (forArray) {
                matchingType = mirrorDataType;
            }

            return matchingType;

        } else if (maxLength == null
                || snowType.getLength() == null
                || snowType.getLength() > maxLength
        ) {
            return null;

        } else {
            MirrorDataType matchingType = mirrorDataType;

            // Without inheritLength the shared configured instance is returned. With it,
            // lengthDefinition must be non-null, since its unit is read.
            if (inheritLength) {
                String typeName = mirrorDataType.getTypeName();
                String columnDefinition = mirrorDataType.getColumnDefinition();

                Integer length = snowType.getLength();

                // Character-based lengths are copied as they are; only the BYTE unit scales by
                // bytesPerChar.
                if (lengthDefinition.unit() == LengthUnit.BYTE) {
                    length = length * lengthDefinition.bytesPerChar();
                }

                boolean useCalendar = mirrorDataType.getUseCalendar();
                boolean isDatetime = mirrorDataType.getIsDatetime();

                matchingType = new MirrorDataType(
                        typeName,
                        length,
                        mirrorDataType.getAfterLengthAttribute(),
                        columnDefinition,
                        useCalendar,
                        isDatetime
                );
            }

            return matchingType;
        }
    }

    public LengthDefinition getLengthDefinition() {
        return lengthDefinition;
    }
    /**
     * Keeps the limits and flags and replaces only the Mirror type, as
     * ConverterDefinitionTransformation.get does when renaming types.
     */
    public static FallbackDefinition createWithChangedDataType(FallbackDefinition fallbackDefinition, MirrorDataType mirrorDataType) {
        return new FallbackDefinition(
                mirrorDataType,
                fallbackDefinition.maxLength,
                fallbackDefinition.inheritLength,
                fallbackDefinition.forArray,
                fallbackDefinition.lengthDefinition
        );
    }

    public static FallbackDefinition createWithChangedLengthDefinition(FallbackDefinition fallbackDefinition, LengthDefinition lengthDefinition) {
        return new FallbackDefinition(
                fallbackDefinition.mirrorDataType,
                fallbackDefinition.maxLength,
                fallbackDefinition.inheritLength,
                fallbackDefinition.forArray,
                lengthDefinition
        );
    }
    @Override
    public String toString() {
        return "FallbackDefinition{" +
                "maxLength=" + maxLength +
                ", inheritLength=" + inheritLength +
                ", lengthDefinition=" + lengthDefinition +
                ", forArray=" + forArray +
                ", mirrorDataType=" + mirrorDataType +
                '}';
    }
}
