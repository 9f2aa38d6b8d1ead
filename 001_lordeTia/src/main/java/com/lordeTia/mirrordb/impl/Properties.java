/*
 * Builds the full list of database-related property names by putting each database type code and
 * each driver code into templated name lists, and parses comma-separated "key=number" strings into
 * maps. getProperties expands the type templates for every type from DatabaseType.getAllTypes,
 * then appends the driver names from getDbDriverParametrizedNames, then the fixed names. The
 * driver lists differ only in which templates they hold, and all three public driver getters share
 * one expansion method. parsePairs is what the truncation initializer uses to read its per-type
 * limit settings.
 */
package com.lordeTia.mirrordb.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Properties {
    private static final Logger logger = LoggerFactory.getLogger(Properties.class);

    /**
     * Names used exactly as written, with no placeholder to replace.
     */
    public static final ImmutableList<String> NON_PARAMETRIZED_NAMES =
            ImmutableList.of(
            "mirror.db.type"
    );

    /**
     * Each template yields one name per database type; a type with code T turns the indexType
     * entry into mirror.T.indexType.
     */
    public static final ImmutableList<String> DB_TYPE_PARAMETRIZED_NAMES =
            ImmutableList.of(
                    "mirror.<<<MirrorDbType>>>.typesByteLimit",
                    "mirror.<<<MirrorDbType>>>.typesBytePairLimit.columnStore",
                    "mirror.<<<MirrorDbType>>>.truncationTypesWithLimitInBytes",
                    "mirror.<<<MirrorDbType>>>.truncationTypesWithLimitInBytePairs",
                    "mirror.<<<MirrorDbType>>>.truncationTypes",
                    "mirror.<<<MirrorDbType>>>.indexType",
                    "mirror.<<<MirrorDbType>>>.jdbc.quote.identifiers",
                    "mirror.<<<MirrorDbType>>>.truncationOfHardLimitedColumns",
                    "mirror.<<<MirrorDbType>>>.stringMappingBytesPerCharacter"
            );

    /**
     * Combined for both dynamic and static configs
     */
    public static final ImmutableList<String> DB_DRIVER_PARAMETRIZED_NAMES =
            ImmutableList.of(
                    "mirror.<<<MirrorDbDriver>>>.jdbc.url.param",
                    "mirror.<<<MirrorDbDriver>>>.jdbc.useNtlm2",
                    "mirror.<<<MirrorDbDriver>>>.jdbc.preferredTestQuery",
                    "mirror.<<<MirrorDbDriver>>>.jdbc.connectionCustomizerClass",
                    "mirror.<<<MirrorDbDriver>>>.setJdbcTypes",
                    "mirror.<<<MirrorDbDriver>>>.jdbc.useHttpConnectProxy",
                    "mirror.<<<MirrorDbDriver>>>.useUnicode"
            );

    /**
     * Used with dynamic configs
     */
    public static final ImmutableList<String> DB_DRIVER_PARAMETRIZED_NAMES_DYNAMIC =
            ImmutableList.of(
                    "mirror.<<<MirrorDbDriver>>>.jdbc.url.param",
                    "mirror.<<<MirrorDbDriver>>>.jdbc.useNtlm2",
                    "mirror.<<<MirrorDbDriver>>>.useUnicode"
            );

    /**
     * Optional driver properties used with dynamic configs
     */
    public static final ImmutableList<String> DB_DRIVER_PARAMETRIZED_NAMES_OPTIONAL =
            ImmutableList.of(
                    "mirror.<<<MirrorDbDriver>>>.jdbc.useNtlm2",
                    "mirror.<<<MirrorDbDriver>>>.useUnicode"
            );

    /**
     * Returns properties that are used for settings for databases.
     * It does not reflect property sources but database-related properties.
     */
    public static List<String> getProperties() {
        // Capacity is templates times types, plus driver templates times drivers, plus fixed
        // names, which is exactly the number of entries added below.
        ArrayList<String> props = new ArrayList<>(DB_TYPE_PARAMETRIZED_NAMES.size() * DatabaseType.getAllTypes().size() + (DB_DRIVER_PARAMETRIZED_NAMES.size() * DatabaseDriver.values().length) + (NON_PARAMETRIZED_NAMES.size()));

        // Types form the outer loop, so all names for one type end up next to each other.
        for (DatabaseType dbType : DatabaseType.getAllTypes()) {
            for (String parametrizedName : DB_TYPE_PARAMETRIZED_NAMES) {
                props.add(parametrizedName.replace("<<<MirrorDbType>>>", dbType.getCode()));
            }
        }
        // Driver names come after every type name, and the fixed names come last.
        props.addAll(getDbDriverParametrizedNames());
        props.addAll(NON_PARAMETRIZED_NAMES);
        return props;
    }

    public static List<String> getDbDriverParametrizedNames() {
        return getDbDriverParametrizedNames(DB_DRIVER_PARAMETRIZED_NAMES);
    }

    public static List<String> getDbDriverParametrizedNamesDynamic() {
        return getDbDriverParametrizedNames(DB_DRIVER_PARAMETRIZED_NAMES_DYNAMIC);
    }

    public static List<String> getDbDriverParametrizedNamesOptional() {
        return getDbDriverParametrizedNames(DB_DRIVER_PARAMETRIZED_NAMES_OPTIONAL);
    }

    /**
     * For each driver in enum order, every template in turn has its placeholder replaced by that
     * driver's code, so the result is grouped by driver; Stream.toList returns an unmodifiable
     * list.
     */
    public static List<String> getDbDriverParametrizedNames(List<String> parametrizedProps) {
        return Stream.of(DatabaseDriver.values()).
                flatMap(dbType ->  parametrizedProps.stream().
                        map(name -> name.replace("<<<MirrorDbDriver>>>", dbType.getCode()))).toList();
    }


    /**
     * Example: "A=1,b=2" gives {a=1, b=2}. Null or empty input gives an empty Optional, which
     * callers treat as the setting being absent. Only the whole entry is lowercased and trimmed,
     * so spaces around '=' stay in the key and value. An entry such as "a=" or "a=1=2" does not
     * split into exactly two parts, so it is logged under propertyName and skipped. A value that
     * is not an integer makes Integer.parseInt throw out of the method. A repeated key keeps its
     * last value.
     */
    public static Optional<Map<String, Integer>> parsePairs(String pairsRaw, String propertyName) {
        if (pairsRaw == null || pairsRaw.isEmpty()) {
            return Optional.empty();
        }

        String[] pairs = pairsRaw.split(",");
        Map<String, Integer> resultMap = Maps.newHashMapWithExpectedSize(pairs.length);
        for (String keyValue : pairs) {
            String[] chunks = keyValue.toLowerCase().trim().split("=");
            if (chunks.length != 2) {
                logger.error("Parsing failure: {} is not defined properly: {}", propertyName, keyValue);
                continue;
            }
            resultMap.put(chunks[0], Integer.parseInt(chunks[1]));
        }
        return Optional.of(resultMap);
    }
}
