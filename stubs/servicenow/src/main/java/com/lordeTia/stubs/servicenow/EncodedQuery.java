// Stand-in for a ServiceNow instance: evaluates encoded queries (sysparm_query) against records.
package com.lordeTia.stubs.servicenow;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An encoded query: sub-queries joined by {@code ^NQ} (any may match), each an AND ({@code ^}) of OR groups
 * ({@code ^OR}), plus {@code ORDERBY}/{@code ORDERBYDESC} terms. Conditions are {@code <field><operator><value>}.
 */
class EncodedQuery {

    /** Longest first, so that NOT IN is not read as IN, ISNOTEMPTY as ISEMPTY, and so on. */
    private static final List<String> OPERATORS = List.of(
            "GT_OR_EQUALS_FIELD", "LT_OR_EQUALS_FIELD", "ISNOTEMPTY", "EMPTYSTRING", "STARTSWITH", "INSTANCEOF",
            "NOT LIKE", "ENDSWITH", "ANYTHING", "GT_FIELD", "LT_FIELD", "ISEMPTY", "BETWEEN", "NSAMEAS", "NOT IN",
            "SAMEAS", "NOTON", "LIKE", "ON", "IN", "!=", ">=", "<=", "=", ">", "<");
    private static final Pattern FIELD = Pattern.compile("^[a-z0-9_.]+");

    private record Condition(String field, String operator, String value) { }

    private record Order(String field, boolean descending) { }

    private final List<List<List<Condition>>> subQueries = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();

    EncodedQuery(String query) {
        if (query == null || query.isBlank()) {
            return;
        }
        for (String sub : query.split("\\^NQ")) {
            List<List<Condition>> andGroups = new ArrayList<>();
            for (String term : sub.replace("^^", "\u0000").split("\\^")) {
                term = term.replace('\u0000', '^');
                if (term.isEmpty() || "EQ".equals(term)) {
                    continue;
                }
                if (term.startsWith("ORDERBYDESC")) {
                    addOrders(term.substring("ORDERBYDESC".length()), true);
                } else if (term.startsWith("ORDERBY")) {
                    addOrders(term.substring("ORDERBY".length()), false);
                } else if (term.startsWith("OR") && !andGroups.isEmpty()) {
                    andGroups.getLast().add(parse(term.substring(2)));
                } else {
                    andGroups.add(new ArrayList<>(List.of(parse(term))));
                }
            }
            subQueries.add(andGroups);
        }
    }

    private void addOrders(String fields, boolean descending) {
        for (String f : fields.split(",")) {
            if (!f.isBlank() && orders.stream().noneMatch(o -> o.field().equals(f.trim()))) {
                orders.add(new Order(f.trim(), descending));
            }
        }
    }

    private static Condition parse(String term) {
        Matcher m = FIELD.matcher(term);
        if (m.find()) {
            String rest = term.substring(m.end());
            for (String op : OPERATORS) {
                if (rest.startsWith(op)) {
                    return new Condition(m.group(), op, resolveValue(rest.substring(op.length())));
                }
            }
        }
        throw new IllegalArgumentException("Invalid query condition: " + term);
    }

    boolean matches(Tables tables, String table, Map<String, String> record) {
        if (subQueries.isEmpty()) {
            return true;
        }
        for (List<List<Condition>> andGroups : subQueries) {
            boolean all = true;
            for (List<Condition> orGroup : andGroups) {
                boolean any = false;
                for (Condition c : orGroup) {
                    any |= test(tables, table, record, c);
                }
                all &= any;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    Comparator<Map<String, String>> comparator(Tables tables, String table) {
        Comparator<Map<String, String>> result = (a, b) -> 0;
        for (Order o : orders) {
            Comparator<Map<String, String>> c = (a, b) -> compare(tables.value(table, a, o.field()), tables.value(table, b, o.field()));
            result = result.thenComparing(o.descending() ? c.reversed() : c);
        }
        return result;
    }

    private static boolean test(Tables tables, String table, Map<String, String> record, Condition c) {
        String type = tables.type(table, c.field());
        String actual = normalize(type, tables.value(table, record, c.field()));
        String expected = normalize(type, c.value());
        boolean empty = actual == null || actual.isEmpty();
        String lower = actual == null ? "" : actual.toLowerCase();
        return switch (c.operator()) {
            // a string's = and != ignore case, as ServiceNow's do
            case "=", "SAMEAS" -> !empty || !expected.isEmpty() ? expected.equalsIgnoreCase(actual) : true;
            case "!=", "NSAMEAS" -> !expected.equalsIgnoreCase(actual == null ? "" : actual);
            case ">" -> !empty && compare(actual, expected) > 0;
            case ">=" -> !empty && compare(actual, expected) >= 0;
            case "<" -> !empty && compare(actual, expected) < 0;
            case "<=" -> !empty && compare(actual, expected) <= 0;
            case "GT_FIELD" -> !empty && compare(actual, tables.value(table, record, c.value())) > 0;
            case "LT_FIELD" -> !empty && compare(actual, tables.value(table, record, c.value())) < 0;
            case "GT_OR_EQUALS_FIELD" -> !empty && compare(actual, tables.value(table, record, c.value())) >= 0;
            case "LT_OR_EQUALS_FIELD" -> !empty && compare(actual, tables.value(table, record, c.value())) <= 0;
            case "IN" -> Arrays.stream(c.value().split(",")).map(v -> normalize(type, v.trim())).anyMatch(v -> v.equals(actual));
            case "NOT IN" -> Arrays.stream(c.value().split(",")).map(v -> normalize(type, v.trim())).noneMatch(v -> v.equals(actual));
            case "LIKE" -> lower.contains(c.value().toLowerCase());
            case "NOT LIKE" -> !lower.contains(c.value().toLowerCase());
            case "STARTSWITH" -> lower.startsWith(c.value().toLowerCase());
            case "ENDSWITH" -> lower.endsWith(c.value().toLowerCase());
            case "ISEMPTY" -> empty;
            case "ISNOTEMPTY" -> !empty;
            case "EMPTYSTRING" -> actual != null && actual.isEmpty();
            case "ANYTHING" -> true;
            case "INSTANCEOF" -> !empty && tables.hierarchy(actual).contains(c.value());
            case "BETWEEN", "ON", "NOTON" -> {
                // BETWEEN<start>@<end>; ON<label>@<start>@<end>: the last two parts bound the range.
                String[] parts = c.value().split("@");
                String start = resolveValue(parts[Math.max(0, parts.length - 2)]);
                String end = resolveValue(parts[parts.length - 1]);
                boolean inside = !empty && compare(actual, start) >= 0 && compare(actual, end) <= 0;
                yield "NOTON".equals(c.operator()) ? !inside : inside;
            }
            default -> false;
        };
    }

    /** Booleans are stored as true/false; a query may say 1/0. */
    private static String normalize(String type, String value) {
        if (value != null && "boolean".equals(type)) {
            return switch (value) {
                case "1" -> "true";
                case "0" -> "false";
                default -> value;
            };
        }
        return value;
    }

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Numbers compare as numbers, everything else (date-times are yyyy-MM-dd HH:mm:ss) as text, a date against a
     * date-time as that day's midnight; empty sorts first.
     */
    static int compare(String a, String b) {
        a = a == null ? "" : a;
        b = b == null ? "" : b;
        if (a.isEmpty() || b.isEmpty()) {
            return Boolean.compare(!a.isEmpty(), !b.isEmpty());
        }
        if (DATE.matcher(a).matches() && b.length() > 10) {
            a += " 00:00:00";
        } else if (DATE.matcher(b).matches() && a.length() > 10) {
            b += " 00:00:00";
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static final Pattern DATE_GENERATE = Pattern.compile("javascript:gs\\.dateGenerate\\('([\\d-]+)'(?:,\\s*'|\\s)([\\d:]+)'\\)");
    private static final Pattern DURATION = Pattern.compile("javascript:gs\\.getDurationDate\\('(\\d+) (\\d+):(\\d+):(\\d+)'\\)");
    private static final Pattern BEGIN_END = Pattern.compile("javascript:gs\\.(beginningOf|endOf)(\\w+)\\(\\)");
    private static final Pattern AGO = Pattern.compile("javascript:gs\\.(daysAgoStart|daysAgoEnd|daysAgo|hoursAgo|minutesAgo|monthsAgo)\\((-?\\d+)\\)");

    /** Turns the script values the program's query builders write into date-times (UTC) the data can be compared with. */
    static String resolveValue(String value) {
        Matcher m = DATE_GENERATE.matcher(value);
        if (m.matches()) {
            String time = m.group(2).length() == 5 ? m.group(2) + ":00" : m.group(2);
            return m.group(1) + " " + time;
        }
        m = DURATION.matcher(value);
        if (m.matches()) {
            return LocalDateTime.of(1970, 1, 1, 0, 0).plusDays(Long.parseLong(m.group(1))).plusHours(Long.parseLong(m.group(2)))
                    .plusMinutes(Long.parseLong(m.group(3))).plusSeconds(Long.parseLong(m.group(4))).format(Tables.DATE_TIME);
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        m = AGO.matcher(value);
        if (m.matches()) {
            long n = Long.parseLong(m.group(2));
            LocalDateTime t = switch (m.group(1)) {
                case "daysAgoStart" -> now.toLocalDate().minusDays(n).atStartOfDay();
                case "daysAgoEnd" -> now.toLocalDate().minusDays(n).atTime(LocalTime.of(23, 59, 59));
                case "daysAgo" -> now.minusDays(n);
                case "hoursAgo" -> now.minusHours(n);
                case "minutesAgo" -> now.minusMinutes(n);
                default -> now.minusMonths(n);
            };
            return t.format(Tables.DATE_TIME);
        }
        m = BEGIN_END.matcher(value);
        if (m.matches()) {
            LocalDate[] range = period(m.group(2), now.toLocalDate());
            if (range != null) {
                LocalDateTime t = "beginningOf".equals(m.group(1)) ? range[0].atStartOfDay() : range[1].atTime(23, 59, 59);
                return t.format(Tables.DATE_TIME);
            }
        }
        return value;
    }

    /** First and last day of a named period, such as Today, LastWeek, ThisQuarter or OneYearAgo. */
    private static LocalDate[] period(String name, LocalDate today) {
        String unit = name.replaceFirst("^(This|Last|Next)", "");
        int shift = name.startsWith("Last") ? -1 : name.startsWith("Next") ? 1 : 0;
        return switch (unit) {
            case "Today" -> new LocalDate[] {today, today};
            case "Yesterday" -> new LocalDate[] {today.minusDays(1), today.minusDays(1)};
            case "Tomorrow" -> new LocalDate[] {today.plusDays(1), today.plusDays(1)};
            case "OneYearAgo" -> new LocalDate[] {today.minusYears(1), today.minusYears(1)};
            case "Week" -> {
                LocalDate start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(shift);
                yield new LocalDate[] {start, start.plusDays(6)};
            }
            case "Month" -> {
                LocalDate start = today.withDayOfMonth(1).plusMonths(shift);
                yield new LocalDate[] {start, start.plusMonths(1).minusDays(1)};
            }
            case "Quarter" -> {
                LocalDate start = today.with(IsoFields.DAY_OF_QUARTER, 1).plusMonths(3L * shift);
                yield new LocalDate[] {start, start.plusMonths(3).minusDays(1)};
            }
            case "Year" -> {
                LocalDate start = today.withDayOfYear(1).plusYears(shift);
                yield new LocalDate[] {start, start.plusYears(1).minusDays(1)};
            }
            default -> null;
        };
    }
}
