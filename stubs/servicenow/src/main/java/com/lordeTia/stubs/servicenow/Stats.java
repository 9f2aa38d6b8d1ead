// Stand-in for a ServiceNow instance: the aggregate (stats) API, computed over the records a query selects.
package com.lordeTia.stubs.servicenow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds {@code {"result":{"stats":{"count":"N","min":{..},"max":{..},"avg":{..},"sum":{..}}}}}, or with
 * sysparm_group_by a result array of {@code {"stats":{..},"groupby_fields":[{"field":..,"value":..}]}}, filtered by
 * sysparm_having ({@code <aggregate>^<field>^<operator>^<number>}) and sorted by sysparm_order_by.
 */
class Stats {

    private final Tables tables;

    Stats(Tables tables) {
        this.tables = tables;
    }

    Object result(String table, List<Map<String, String>> records, Map<String, String> params) {
        boolean count = "true".equals(params.get("sysparm_count"));
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String agg : List.of("min", "max", "avg", "sum")) {
            fields.put(agg, csv(params.get("sysparm_" + agg + "_fields")));
        }
        List<String> groupBy = csv(params.get("sysparm_group_by"));
        if (groupBy.isEmpty()) {
            return Map.of("stats", stats(table, records, count, fields));
        }
        boolean displayValue = "true".equals(params.get("sysparm_display_value")) || "all".equals(params.get("sysparm_display_value"));
        Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> r : records) {
            List<String> key = groupBy.stream().map(f -> nullToEmpty(tables.value(table, r, f))).toList();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<List<String>, List<Map<String, String>>> g : groups.entrySet()) {
            if (!having(table, g.getValue(), params.get("sysparm_having"))) {
                continue;
            }
            List<Map<String, String>> groupFields = new ArrayList<>();
            for (int i = 0; i < groupBy.size(); i++) {
                Map<String, String> field = new LinkedHashMap<>();
                field.put("field", groupBy.get(i));
                field.put("value", g.getKey().get(i));
                if (displayValue) {
                    field.put("display_value", nullToEmpty(tables.displayValue(table, g.getValue().getFirst(), groupBy.get(i))));
                }
                groupFields.add(field);
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("stats", stats(table, g.getValue(), count, fields));
            entry.put("groupby_fields", groupFields);
            entry.put("_records", g.getValue());
            result.add(entry);
        }
        result.sort(order(table, params.get("sysparm_order_by"), groupBy));
        result.forEach(e -> e.remove("_records"));
        return result;
    }

    private Map<String, Object> stats(String table, List<Map<String, String>> records, boolean count, Map<String, List<String>> fields) {
        Map<String, Object> stats = new LinkedHashMap<>();
        if (count) {
            stats.put("count", String.valueOf(records.size()));
        }
        fields.forEach((agg, names) -> {
            if (!names.isEmpty()) {
                Map<String, String> values = new LinkedHashMap<>();
                names.forEach(f -> values.put(f, aggregate(table, records, agg, f)));
                stats.put(agg, values);
            }
        });
        return stats;
    }

    /** min/max compare numbers as numbers and date-times as text; avg and sum use the numeric values. */
    String aggregate(String table, List<Map<String, String>> records, String agg, String field) {
        List<String> values = records.stream().map(r -> tables.value(table, r, field)).filter(v -> v != null && !v.isEmpty()).toList();
        if (values.isEmpty()) {
            return "count".equals(agg) ? "0" : "";
        }
        switch (agg) {
            case "count":
                return String.valueOf(records.size());
            case "min":
                return values.stream().min(EncodedQuery::compare).orElse("");
            case "max":
                return values.stream().max(EncodedQuery::compare).orElse("");
            default:
                BigDecimal sum = BigDecimal.ZERO;
                for (String v : values) {
                    try {
                        sum = sum.add(new BigDecimal(v));
                    } catch (NumberFormatException e) {
                        // a value that is not a number adds nothing, as on an instance
                    }
                }
                return "sum".equals(agg) ? sum.toPlainString()
                        : sum.divide(BigDecimal.valueOf(values.size()), 4, RoundingMode.HALF_UP).toPlainString();
        }
    }

    private boolean having(String table, List<Map<String, String>> group, String having) {
        if (having == null || having.isBlank()) {
            return true;
        }
        for (String clause : having.split(",")) {
            String[] p = clause.split("\\^");
            if (p.length < 4) {
                continue;
            }
            String value = aggregate(table, group, p[0].toLowerCase(), p[1]);
            int c = EncodedQuery.compare(value, p[3]);
            boolean ok = switch (p[2]) {
                case ">" -> c > 0;
                case ">=" -> c >= 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                case "!=" -> c != 0;
                default -> c == 0;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Terms like {@code priority}, {@code priority^DESC}, {@code COUNT^DESC} or {@code AVG^priority}; default is by group value. */
    @SuppressWarnings("unchecked")
    private Comparator<Map<String, Object>> order(String table, String orderBy, List<String> groupBy) {
        Comparator<Map<String, Object>> result = (a, b) -> 0;
        List<String> terms = orderBy == null || orderBy.isBlank() ? groupBy : csv(orderBy);
        for (String term : terms) {
            List<String> p = new ArrayList<>(List.of(term.split("\\^")));
            boolean desc = p.size() > 1 && "DESC".equalsIgnoreCase(p.getLast());
            if (desc) {
                p.removeLast();
            }
            Comparator<Map<String, Object>> c = (a, b) -> {
                List<Map<String, String>> ra = (List<Map<String, String>>) a.get("_records");
                List<Map<String, String>> rb = (List<Map<String, String>>) b.get("_records");
                String agg = p.getFirst().toLowerCase();
                if ("count".equals(agg)) {
                    return Integer.compare(ra.size(), rb.size());
                }
                if (p.size() > 1) {
                    return EncodedQuery.compare(aggregate(table, ra, agg, p.get(1)), aggregate(table, rb, agg, p.get(1)));
                }
                return EncodedQuery.compare(tables.value(table, ra.getFirst(), p.getFirst()), tables.value(table, rb.getFirst(), p.getFirst()));
            };
            result = result.thenComparing(desc ? c.reversed() : c);
        }
        return result;
    }

    static List<String> csv(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return List.of(value.split("\\s*,\\s*"));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
