/*
 * A Spring component that builds and parses unique constraint names, using a prefix and suffix
 * injected from the sysIdUniqueConstraintNamePrefix and sysIdUniqueConstraintNameSuffix
 * properties. The get methods wrap ids in UniqueConstraintName. parse strips the prefix and suffix
 * ignoring case, then rebuilds the name through get from the one or two numeric ids between them.
 * The rebuilt name therefore always carries the configured casing of prefix and suffix.
 */
package com.lordeTia.mirrordb.constraint.unique;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UniqueConstraintNameFactoryImpl implements UniqueConstraintNameFactory {

    private final String prefix;
    private final String suffix;

    public UniqueConstraintNameFactoryImpl(@Value("${lordeTia.replication.index.sysIdUniqueConstraintNamePrefix}") String prefix,
                                           @Value("${lordeTia.replication.index.sysIdUniqueConstraintNameSuffix}") String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public UniqueConstraintName get(Long uniqueId) {
        return get(uniqueId, null);
    }

    @Override
    public UniqueConstraintName get(Long uniqueId1, Long uniqueId2) {
        return new UniqueConstraintName(prefix, suffix, uniqueId1, uniqueId2);
    }

    @Override
    public Optional<UniqueConstraintName> parse(String name) {
        if(name == null) {
            return Optional.empty();
        }

        // The strict greater-than demands at least one character between prefix and suffix. It
        // also keeps both substring calls below within range.
        boolean nameLengthCanContainPrefixAndSuffix = name.length() > prefix.length() + suffix.length();
        // Case-insensitive, so "UQ_12_C" matches the prefix "uq_" and the suffix "_c".
        boolean matchesPrefix = nameLengthCanContainPrefixAndSuffix && prefix.equalsIgnoreCase(name.substring(0, prefix.length()));
        boolean matchesSuffix = nameLengthCanContainPrefixAndSuffix && suffix.equalsIgnoreCase(name.substring(name.length() - suffix.length()));

        if(!(matchesPrefix && matchesSuffix)) {
            return Optional.empty();
        }

        // With prefix "uq_" and suffix "_c", the name "uq_12_7_c" leaves "12_7" and "uq_12_c"
        // leaves "12".
        String uniqueId = name.substring(prefix.length(), name.length() - suffix.length());
        // Only the first underscore splits. For example, "1_2_3" gives "1" and "2_3", and "2_3"
        // fails isCreatable, so the result is empty.
        int indexOfUnderscore = uniqueId.indexOf("_");

        if(indexOfUnderscore == -1) {
            // A single part such as "abc" is not creatable and yields empty.
            return NumberUtils.isCreatable(uniqueId) ? Optional.of(get(Long.valueOf(uniqueId))) : Optional.empty();
        }

        String firstPart = uniqueId.substring(0, indexOfUnderscore);
        String secondPart = uniqueId.substring(indexOfUnderscore + 1);

        // Both parts must pass. For example, "12_" leaves an empty second part, which isCreatable
        // rejects.
        return NumberUtils.isCreatable(firstPart) && NumberUtils.isCreatable(secondPart) ?
                Optional.of(get(Long.valueOf(firstPart), Long.valueOf(secondPart))) :
                Optional.empty();
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }
}
