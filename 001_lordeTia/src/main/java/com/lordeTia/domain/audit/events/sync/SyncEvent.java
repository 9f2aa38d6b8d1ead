/*
 * Base for sync audit events that turns a SynchronizationEntity into an ordered map of plain
 * values and writes that map as JSON. syncAsMap builds the map, storing options and columns as
 * ListOfMaps. getSyncAsJson writes the whole map. getChangesOfSyncAsJson maps both versions, has
 * buildIgnores flag each field as unchanged (true) or changed, and lets filterIgnored strip the
 * unchanged fields before writing. The shared static ObjectMapper writes each null as an empty
 * string, so null and "" look the same in the output.
 */
package com.lordeTia.domain.audit.events.sync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.lordeTia.domain.audit.AuditEvent;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SyncOptionEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.ser.BeanSerializerFactory;

/**
 * The only state is the sync id and name; the JSON helpers work solely on their arguments.
 */
public class SyncEvent extends AuditEvent {
    private final Long syncId;
    private final String syncName;

    public SyncEvent(Long syncId, String syncName) {
        this.syncId = syncId;
        this.syncName = syncName;
    }

    public Long getSyncId() {
        return syncId;
    }

    public String getSyncName() {
        return syncName;
    }

    /**
     * The output has the shape {id, name, changes}. id and name are flagged false, so they always
     * stay, and both come from the new version. changes holds the new version's fields, filtered
     * by the flags. When every top-level flag is true, filterIgnored also drops the changes key
     * itself.
     */
    public String getChangesOfSyncAsJson(SynchronizationEntity oldSync, SynchronizationEntity sync) {
        final Map<String, Object> oldSyncMap = syncAsMap(oldSync);
        final Map<String, Object> newSyncMap = syncAsMap(sync);
        final Map<String, Object> ignores = buildIgnores(oldSyncMap, newSyncMap);

        final Map<String, Object> map = new LinkedHashMap<>();
        final Map<String, Object> mapIgnores = new LinkedHashMap<>();

        map.put("id", sync.getEntityId());
        mapIgnores.put("id", false);

        map.put("name", sync.getName());
        mapIgnores.put("name", false);

        map.put("changes", newSyncMap);
        mapIgnores.put("changes", ignores);

        return getMapAsJson(map, mapIgnores);
    }

    /**
     * Returns a tree of flags that mirrors oldMap: true where a value is unchanged, false where it
     * changed, and a nested flag map for a nested map. Only keys of oldMap are visited, so a key
     * found only in newMap gets no flag, and filterIgnored keeps it. A null oldMap gives an empty
     * flag map, which keeps everything.
     */
    public Map<String, Object> buildIgnores(Map<String, Object> oldMap, Map<String, Object> newMap) {
        final Map<String, Object> ignores = new HashMap<>();

        if (oldMap == null) {
            return ignores;
        }

        for (Map.Entry<String, Object> entry : oldMap.entrySet()) {
            Object oldValue = entry.getValue();
            Object newValue = newMap.get(entry.getKey());

            // Option and column lists are compared as a whole, ignoring element order, so a
            // single changed entry keeps the entire list.
            if (oldValue instanceof ListOfMaps || newValue instanceof ListOfMaps) {
                final ListOfMaps oldMapValue = (ListOfMaps) oldValue;
                final ListOfMaps newMapValue = (ListOfMaps) newValue;
                // HashMultiset keeps duplicate counts, so [a,a,b] and [a,b,b] still differ; a
                // missing list on either side compares as null.
                ignores.put(entry.getKey(), Objects.equals(
                        oldMapValue == null ? null : HashMultiset.create(oldMapValue),
                        newMapValue == null ? null : HashMultiset.create(newMapValue)));
            } else if (oldValue instanceof Map && newValue instanceof Map) {
                final Map<String, Object> valueIgnores = buildIgnores((Map) oldValue, (Map) newValue);
                if (valueIgnores.isEmpty()) {
                    ignores.put(entry.getKey(), true);
                } else {
                    ignores.put(entry.getKey(), valueIgnores);
                }
            } else {
                // Plain values, including formatted dates, are compared with equals; for example,
                // enabled being true before and after gives true, so filterIgnored drops that
                // field.
                ignores.put(entry.getKey(), Objects.equals(oldValue, newValue));
            }
        }

        return ignores;
    }

    /**
     * Computes an order-independent sum: list items and map values add their hashes as BigInteger,
     * so reordering has no effect and the total cannot overflow. Map keys are left out and null
     * counts as zero. For example, [1, 2] and [2, 1] both give 3, since an Integer's hash is its
     * value.
     */
    public BigInteger hashOf(Object obj) {
        if (obj == null) {
            return BigInteger.ZERO;
        }
        if (obj instanceof List list) {
            BigInteger hash = BigInteger.ZERO;
            for (Object item : list) {
                hash = hash.add(hashOf(item));
            }
            return hash;
        }
        if (obj instanceof Map<?, ?> map) {
            BigInteger hash = BigInteger.ZERO;
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
                hash = hash.add(hashOf(entry.getValue()));
            }
            return hash;
        }
        return BigInteger.valueOf(obj.hashCode());
    }

    /**
     * Removes entries in place through the iterator, which avoids ConcurrentModificationException.
     * A true flag removes the entry, while false or a missing flag keeps it. A flag map recurses
     * into the entry's value, which must then be a map.
     */
    public void filterIgnored(Map<String, Object> map, Map<String, Object> ignores) {
        if (map == null || ignores == null) {
            return;
        }

        for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<String, Object> entry = iterator.next();

            final Object ignore = ignores.get(entry.getKey());
            if (ignore instanceof Boolean && (Boolean) ignore) {
                iterator.remove();
            } else if (ignore instanceof Map) {
                // The size is read before the recursive call, because that call removes entries
                // from the same map.
                final int initialSize = ((Map<String, Object>) entry.getValue()).size();
                filterIgnored((Map<String, Object>) entry.getValue(), (Map<String, Object>) ignore);
                // Drops the nested map when its original size equals the number of true flags at
                // its level; for example, a 13-entry scheduler map with all flags true is emptied
                // by the recursion and then removed itself.
                if (initialSize == countIgnored((Map<String, Object>) ignore)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Counts the entries flagged true at this level of a flag map.
     */
    private int countIgnored(Map<String, Object> map) {
        int count = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof Boolean && (Boolean) entry.getValue()) {
                count++;
            } else if (entry.getValue() instanceof Map) {
                countIgnored((Map) entry.getValue());
            }
        }
        return count;
    }

    /**
     * With empty flags nothing is filtered, so the sync's full map is written.
     */
    public String getSyncAsJson(SynchronizationEntity sync) {
        return getMapAsJson(syncAsMap(sync), new HashMap<>());
    }

    /**
     * Shared by all instances. FAIL_ON_EMPTY_BEANS is disabled, so a value with no serializable
     * properties is written as {} instead of raising an error, and NullSerializer turns each null
     * into an empty string.
     */
    @JsonIgnore
    private static final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper(builder -> {
        builder.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        builder.serializerFactory(BeanSerializerFactory.instance
                .withNullValueSerializer(new NullSerializer()));
    });

    /**
     * Mutates map by removing ignored entries before serializing. Serialization errors are
     * rethrown as LordeTiaException.
     */
    public String getMapAsJson(Map<String, Object> map, Map<String, Object> ignores) {
        // Filtering has to happen before writing; the ignores tree is only read here, never
        // changed.
        filterIgnored(map, ignores);
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JacksonException e) {
            throw new LordeTiaException(e);
        }
    }

    /**
     * A null scheduler gives an empty map, which syncAsMap turns into "" for the main scheduler;
     * keys are inserted in a fixed order, so the JSON field order stays stable.
     */
    private Map<String, Object> getSchedulerAsMap(SchedulerEntity schedulerEntity) {
        final Map<String, Object> map = new LinkedHashMap<>();
        if (schedulerEntity != null) {
            map.put("id", schedulerEntity.getEntityId());
            map.put("type", schedulerEntity.getSchedulerDefinitionType());
            map.put("startDate", schedulerEntity.getStartDate());
            map.put("hour", schedulerEntity.getHour());
            map.put("minute", schedulerEntity.getMinute());
            map.put("second", schedulerEntity.getSecond());
            map.put("period", schedulerEntity.getPeriod());
            map.put("dayOfYear", schedulerEntity.getDayOfYear());
            map.put("dayOfMonth", schedulerEntity.getDayOfMonth());
            map.put("daysOfWeek", schedulerEntity.getDaysOfWeek());
            map.put("cronExpression", schedulerEntity.getCronExpression());
            map.put("executionType", schedulerEntity.getExecutionType());
            map.put("syncFromOffset", schedulerEntity.getSyncFromOffset());
        }
        return map;
    }

    /**
     * Builds one ordered map per column, holding name, sysId, type, length and the mapping values
     * as strings; an empty column list yields an empty ListOfMaps.
     */
    private ListOfMaps getColumnsAsMap(List<SnowColumnEntity> snowColumns) {
        final ListOfMaps columnsList = new ListOfMaps();
        for (SnowColumnEntity snowColumn : snowColumns) {
            columnsList.add(newValueMap("name", snowColumn.getName(),
                    "sysId", snowColumn.getSysId(),
                    "type", snowColumn.getType(),
                    "length", snowColumn.getLength(),
                    "nameMapping", snowColumn.getNameMappingAsString(),
                    "nameMappingDv", snowColumn.getNameMappingDisplayValueAsString(),
                    "typeMapping", snowColumn.getTypeMappingAsString(),
                    "typeMappingDv", snowColumn.getTypeMappingDisplayValueAsString()
            ));
        }
        return columnsList;
    }

    /**
     * Builds fresh maps on every call, which matters because getMapAsJson removes entries from the
     * map it writes. The sync must have a non-null snow object.
     */
    private Map<String, Object> syncAsMap(SynchronizationEntity sync) {
        final SimpleDateFormat simpleDateFormat = getSimpleDateFormat();
        final ListOfMaps optionsList = new ListOfMaps();

        // Built-in settings take the same {key, value} shape as the option entities below, so all
        // options are compared together as one list.
        optionsList.add(newMap("checkRecordsMatchingQuery", sync.isCheckRecordsMatchingQuery()));
        optionsList.add(newMap("consistencyCheckAllowed", sync.isConsistencyCheckAllowed()));
        optionsList.add(newMap("incrementalColumn", sync.getIncrementalColumn()));
        optionsList.add(newMap("diffCheckUpdates", sync.getDiffCheckUpdates()));
        optionsList.add(newMap("dbCheckUpdates", sync.getDbCheckUpdates()));
        optionsList.add(newMap("cleanAndSyncToTmpTable", UseTmpTablesOptions.INSTANCE.serialize(sync.getCleanAndSyncToTmpTable())));

        // Each option entry becomes {key=<option key>, value=<its value>, useSystem=<its useSystem
        // value>}.
        for (Map.Entry<String, SyncOptionEntity> entry : sync.getOptions().entrySet()) {
            optionsList.add(newMap(entry.getKey(), entry.getValue().getValue(), "useSystem", entry.getValue().getUseSystemValue()));
        }

        final Map<String, Object> schedulerAsMap = getSchedulerAsMap(sync.getIncrementalLoadScheduler());
        final List<Map<String, Object>> additionalSchedulersAsMap = sync.getAdditionalSchedulers()
                .stream()
                .map(this::getSchedulerAsMap)
                .toList();

        final Map<String, Object> objMap = new LinkedHashMap<>();

        objMap.put("id", sync.getEntityId());
        objMap.put("name", sync.getName());
        objMap.put("mirrorTableName", sync.getMirrorTableName());
        objMap.put("enabled", sync.isEnabled());
        objMap.put("deleteType", sync.getDeleteType());
        objMap.put("rotation", sync.getRotation());
        // Dates are formatted as yyyy-MM-dd HH:mm:ss text, so they compare with equals and are
        // written as readable strings; a missing date stays null, which is written as "".
        objMap.put("created", sync.getCreated() == null ? null : simpleDateFormat.format(sync.getCreated()));
        objMap.put("createdBy", sync.getCreatedBy());
        objMap.put("updated", sync.getUpdated() == null ? null : simpleDateFormat.format(sync.getUpdated()));
        objMap.put("updatedBy", sync.getUpdatedBy());
        objMap.put("autoSchemaUpdate", sync.getAutoSchemaUpdate());
        objMap.put("displayValues", sync.getReferenceFieldType());
        objMap.put("includeInheritedColumns", sync.isIncludeInheritedColumns());
        objMap.put("schedulerPriority", sync.getSchedulerPriority());
        objMap.put("options", optionsList);
        // A sync without a user query records "" here.
        objMap.put("encodedQuery", sync.getSnowObject().getUserQueryEntity() != null ? sync.getSnowObject().getRawEncodedQuery() : "");
        objMap.put("scheduler", schedulerAsMap.isEmpty() ? "" : schedulerAsMap);
        // The additional schedulers form a plain List, not a ListOfMaps, so buildIgnores compares
        // them with equals, where element order counts; no additional schedulers are stored as
        // null, which is written as "".
        objMap.put("additionalSchedulers", additionalSchedulersAsMap.isEmpty() ? null : additionalSchedulersAsMap);
        objMap.put("sncObject", sync.getSnowObject().getName());
        objMap.put("sncObjectType", sync.getSnowObject().getType());
        objMap.put("columns", getColumnsAsMap(sync.getSnowObject().getAllColumns()));
        objMap.put("columnsExcluded", getColumnsAsMap(sync.getSnowObject().getExcludedColumns()));

        return objMap;
    }

    /**
     * Reads params as key, value pairs; the keys must be Strings and the count must be even, or
     * the cast or the index fails. For example, ("name", "a", "type", "b") gives {name=a, type=b}.
     */
    private Map<String, Object> newValueMap(Object... params) {
        Map<String, Object> valueMap = Maps.newLinkedHashMapWithExpectedSize(params.length);

        for (int i = 0; i < params.length; i = i + 2) {
            valueMap.put((String) params[i], params[i + 1]);
        }

        return valueMap;
    }

    /**
     * Builds {key, value, then any extra pairs}, with key placed first so it leads in the JSON;
     * for example, newMap("k", 1, "useSystem", true) gives {key=k, value=1, useSystem=true}.
     */
    private Map<String, Object> newMap(String key, Object value, Object... params) {
        Map<String, Object> valueMap = Maps.newLinkedHashMapWithExpectedSize(params.length);

        valueMap.put("value", value);
        for (int i = 0; i < params.length; i = i + 2) {
            valueMap.put((String) params[i], params[i + 1]);
        }

        Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(valueMap.size() + 1);
        map.put("key", key);
        map.putAll(valueMap);

        return map;
    }

    /**
     * Returns a new instance on each call, because SimpleDateFormat holds mutable state and must
     * not be shared across threads; it formats in the JVM default time zone.
     */
    private SimpleDateFormat getSimpleDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Marker type, so buildIgnores compares these lists as single values instead of key by key.
     */
    public static class ListOfMaps extends LinkedList<Map<String, Object>> {
    }

    /**
     * Registered as the null-value serializer, so each null that objectMapper writes becomes an
     * empty JSON string.
     */
    public static class NullSerializer extends ValueSerializer<Object> {
        @Override
        public void serialize(Object value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
            gen.writeString("");
        }
    }

}
