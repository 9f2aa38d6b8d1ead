// Stand-in for a ServiceNow instance: the instance's tables, held in memory and loaded from one JSON file a table.
package com.lordeTia.stubs.servicenow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Each file {@code <table>.json} in the data folder holds a JSON array of records (field name to value).
 * Field types, references and display fields come from {@code sys_dictionary}, choice labels from {@code sys_choice}
 * and the table hierarchy from {@code sys_db_object}, as on an instance. Writes change only the copy in memory.
 */
class Tables {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    Tables(Path dataDir) throws IOException {
        JsonMapper mapper = JsonMapper.builder().build();
        try (Stream<Path> files = Files.list(dataDir)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                List<Map<String, Object>> rows = mapper.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() { });
                List<Map<String, String>> records = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    Map<String, String> record = new LinkedHashMap<>();
                    row.forEach((k, v) -> record.put(k, v == null ? "" : v.toString()));
                    records.add(record);
                }
                tables.put(name, records);
            }
        }
    }

    synchronized boolean exists(String table) {
        return tables.containsKey(table);
    }

    /** A copy of the table's records in stored order, so callers may sort and filter freely. */
    synchronized List<Map<String, String>> records(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : tables.getOrDefault(table, List.of())) {
            copy.add(new LinkedHashMap<>(r));
        }
        return copy;
    }

    synchronized Map<String, String> get(String table, String sysId) {
        for (Map<String, String> r : tables.getOrDefault(table, List.of())) {
            if (r.get("sys_id") != null && r.get("sys_id").equals(sysId)) {
                return new LinkedHashMap<>(r);
            }
        }
        return null;
    }

    synchronized Map<String, String> insert(String table, Map<String, String> values, String user) {
        Map<String, String> record = new LinkedHashMap<>();
        String now = now();
        // Every field starts as an empty string and the caller's values overwrite it; no
        // default_value from sys_dictionary is read, unlike an instance, which fills dictionary
        // defaults on insert, so a field with a default stays empty here unless the caller sets
        // it.
        for (String field : fieldNames(table)) {
            record.put(field, "");
        }
        record.putAll(values);
        if (record.getOrDefault("sys_id", "").isEmpty()) {
            record.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
        }
        record.put("sys_created_on", now);
        record.put("sys_created_by", user);
        record.put("sys_updated_on", now);
        record.put("sys_updated_by", user);
        record.put("sys_mod_count", "0");
        if (record.containsKey("number") && record.get("number").isEmpty()) {
            record.put("number", nextNumber(table));
        }
        tables.get(table).add(record);
        return new LinkedHashMap<>(record);
    }

    synchronized Map<String, String> update(String table, String sysId, Map<String, String> values, String user) {
        for (Map<String, String> r : tables.getOrDefault(table, List.of())) {
            if (sysId.equals(r.get("sys_id"))) {
                values.forEach((k, v) -> {
                    if (!k.startsWith("sys_")) {
                        r.put(k, v);
                    }
                });
                r.put("sys_updated_on", now());
                r.put("sys_updated_by", user);
                r.put("sys_mod_count", String.valueOf(parseLong(r.get("sys_mod_count")) + 1));
                return new LinkedHashMap<>(r);
            }
        }
        return null;
    }

    /** Removes the record; deletes from data tables are written to sys_audit_delete, as an audited table does. */
    synchronized boolean delete(String table, String sysId, String user) {
        List<Map<String, String>> records = tables.getOrDefault(table, List.of());
        for (int i = 0; i < records.size(); i++) {
            Map<String, String> r = records.get(i);
            if (sysId.equals(r.get("sys_id"))) {
                records.remove(i);
                if (!table.startsWith("sys_") && tables.containsKey("sys_audit_delete")) {
                    Map<String, String> audit = new LinkedHashMap<>();
                    audit.put("tablename", table);
                    audit.put("documentkey", sysId);
                    audit.put("display_value", displayValueOfRecord(table, r));
                    insert("sys_audit_delete", audit, user);
                }
                return true;
            }
        }
        return false;
    }

    /** Dictionary entry of a field, looked up along the table's super classes. */
    synchronized Map<String, String> dictionary(String table, String field) {
        for (String t : hierarchy(table)) {
            for (Map<String, String> d : tables.getOrDefault("sys_dictionary", List.of())) {
                if (t.equals(d.get("name")) && field.equals(d.get("element"))) {
                    return d;
                }
            }
        }
        return null;
    }

    String type(String table, String field) {
        Map<String, String> d = dictionary(table, field);
        return d == null ? "string" : d.getOrDefault("internal_type", "string");
    }

    /** The fields of a table: its dictionary entries (with those of its super classes) and the keys its records hold. */
    synchronized List<String> fieldNames(String table) {
        Set<String> names = new LinkedHashSet<>();
        names.add("sys_id");
        List<String> chain = hierarchy(table);
        for (int i = chain.size() - 1; i >= 0; i--) {
            for (Map<String, String> d : tables.getOrDefault("sys_dictionary", List.of())) {
                if (chain.get(i).equals(d.get("name")) && !d.getOrDefault("element", "").isEmpty()) {
                    names.add(d.get("element"));
                }
            }
        }
        for (Map<String, String> r : tables.getOrDefault(table, List.of())) {
            names.addAll(r.keySet());
        }
        return new ArrayList<>(names);
    }

    /** The table followed by its super classes (sys_db_object.super_class holds the sys_id of the parent). */
    synchronized List<String> hierarchy(String table) {
        List<String> chain = new ArrayList<>();
        String current = table;
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            String superId = null;
            for (Map<String, String> o : tables.getOrDefault("sys_db_object", List.of())) {
                if (current.equals(o.get("name"))) {
                    superId = o.get("super_class");
                }
            }
            current = null;
            for (Map<String, String> o : tables.getOrDefault("sys_db_object", List.of())) {
                if (superId != null && !superId.isEmpty() && superId.equals(o.get("sys_id"))) {
                    current = o.get("name");
                }
            }
        }
        return chain;
    }

    /**
     * Value of a field or of a dot-walked path such as {@code caller_id.name}: each step but the last follows a
     * reference to the record it names. Null when the field is not there.
     */
    String value(String table, Map<String, String> record, String path) {
        String[] steps = path.split("\\.");
        String currentTable = table;
        Map<String, String> current = record;
        for (int i = 0; i < steps.length - 1; i++) {
            String refId = current.get(steps[i]);
            Map<String, String> d = dictionary(currentTable, steps[i]);
            if (refId == null || refId.isEmpty()) {
                return "";
            }
            if (d == null || d.getOrDefault("reference", "").isEmpty()) {
                return i == steps.length - 2 && "sys_id".equals(steps[i + 1]) ? refId : null;
            }
            currentTable = d.get("reference");
            current = get(currentTable, refId);
            if (current == null) {
                return "";
            }
        }
        return current.get(steps[steps.length - 1]);
    }

    /** The display value of one field: the display field of a referenced record, a choice label, or the value. */
    String displayValue(String table, Map<String, String> record, String path) {
        String value = value(table, record, path);
        if (value == null || value.isEmpty()) {
            return value;
        }
        int dot = path.lastIndexOf('.');
        String fieldTable = dot < 0 ? table : referencedTable(table, path.substring(0, dot));
        String field = path.substring(dot + 1);
        Map<String, String> d = fieldTable == null ? null : dictionary(fieldTable, field);
        if (d == null) {
            return value;
        }
        String reference = d.getOrDefault("reference", "");
        if (!reference.isEmpty()) {
            Map<String, String> target = get(reference, value);
            return target == null ? "" : displayValueOfRecord(reference, target);
        }
        String choice = d.getOrDefault("choice", "");
        if (!choice.isEmpty() && !"0".equals(choice) && !"false".equals(choice)) {
            for (Map<String, String> c : records("sys_choice")) {
                if (hierarchy(fieldTable).contains(c.get("name")) && field.equals(c.get("element")) && value.equals(c.get("value"))) {
                    return c.get("label");
                }
            }
        }
        return value;
    }

    String referencedTable(String table, String path) {
        String current = table;
        for (String step : path.split("\\.")) {
            Map<String, String> d = dictionary(current, step);
            if (d == null || d.getOrDefault("reference", "").isEmpty()) {
                return null;
            }
            current = d.get("reference");
        }
        return current;
    }

    /** A record's display value: the field marked display=true in the dictionary, else name, number or sys_id. */
    String displayValueOfRecord(String table, Map<String, String> record) {
        for (String t : hierarchy(table)) {
            for (Map<String, String> d : records("sys_dictionary")) {
                if (t.equals(d.get("name")) && "true".equals(d.get("display"))) {
                    return record.getOrDefault(d.get("element"), "");
                }
            }
        }
        for (String f : List.of("name", "number", "sys_id")) {
            if (record.containsKey(f)) {
                return record.get(f);
            }
        }
        return "";
    }

    /**
     * The prefix starts as the table name's first three letters in upper case, then becomes the
     * text before the trailing digits of each stored number longer than the current prefix; the
     * counter is the highest such number plus one, padded to seven digits. An instance takes the
     * prefix and counter from its number maintenance (sys_number) settings instead. For example,
     * on incident, stored INC0000041 and INC0000007 give prefix INC, maximum 41 and result
     * INC0000042.
     */
    private String nextNumber(String table) {
        String prefix = table.length() > 3 ? table.substring(0, 3).toUpperCase() : table.toUpperCase();
        long max = 0;
        for (Map<String, String> r : tables.get(table)) {
            String n = r.getOrDefault("number", "");
            if (n.length() > prefix.length()) {
                prefix = n.replaceAll("\\d+$", "");
                max = Math.max(max, parseLong(n.substring(prefix.length())));
            }
        }
        return prefix + String.format("%07d", max + 1);
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }
}
