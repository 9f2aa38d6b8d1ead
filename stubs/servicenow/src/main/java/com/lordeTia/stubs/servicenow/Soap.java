// Stand-in for a ServiceNow instance: the SOAP web service of a table (POST /<table>.do?SOAP), over the same records
// as the REST API.
package com.lordeTia.stubs.servicenow;

import java.io.ByteArrayInputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The operations getRecords, getKeys, get, insert and aggregate. A request's body element names the operation, its
 * child elements the fields and the parameters: {@code __encoded_query}, {@code __first_row} and {@code __last_row}
 * (rows from the first to before the last), {@code __limit}, {@code __order_by} or {@code __order_by_desc} (fields
 * separated by commas), {@code __exclude_columns}; {@code COUNT} and {@code MAX} of aggregate. The URL parameter
 * {@code displayvalue=true} gives display values in place of values, {@code all} adds {@code dv_<field>} to the
 * reference fields. Booleans (sys_dictionary type boolean) are written as 1 or 0. With the system property
 * glide.soap.omit_null_values true, empty fields are left out.
 */
class Soap {

    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Tables tables;
    private final Stats stats;
    private final BiFunction<String, String, List<Map<String, String>>> select;

    /** {@code select}: the records of a table that an encoded query selects, in the order it asks for. */
    Soap(Tables tables, Stats stats, BiFunction<String, String, List<Map<String, String>>> select) {
        this.tables = tables;
        this.stats = stats;
        this.select = select;
    }

    /** The answer's envelope and whether it is a fault (HTTP 500). */
    record Answer(boolean fault, String xml) { }

    Answer answer(String table, String displayValue, byte[] body, String user) throws Exception {
        if (!tables.exists(table)) {
            return fault("Web service not found: " + table);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element operation = firstChild(firstChild(envelope, "Body"), null);
        if (operation == null) {
            return fault("No operation in the request");
        }
        List<Map.Entry<String, String>> children = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                children.add(new SimpleEntry<>(e.getLocalName(), e.getTextContent()));
                params.putIfAbsent(e.getLocalName(), e.getTextContent());
            }
        }
        String op = operation.getLocalName();
        StringBuilder out = new StringBuilder("<" + op + "Response xmlns=\"http://www.service-now.com/" + escape(table) + "\">");
        switch (op) {
            case "getRecords" -> {
                List<String> excluded = Stats.csv(params.get("__exclude_columns"));
                List<String> fields = tables.fieldNames(table).stream().filter(f -> !excluded.contains(f)).toList();
                for (Map<String, String> record : window(selected(table, params), params)) {
                    out.append("<getRecordsResult>");
                    record(out, table, record, fields, displayValue);
                    out.append("</getRecordsResult>");
                }
            }
            case "getKeys" -> {
                List<String> keys = window(selected(table, params), params).stream().map(r -> r.get("sys_id")).toList();
                element(out, "sys_id", String.join(",", keys));
                element(out, "count", String.valueOf(keys.size()));
            }
            case "get" -> {
                Map<String, String> record = tables.get(table, params.getOrDefault("sys_id", ""));
                if (record != null) {
                    record(out, table, record, tables.fieldNames(table), displayValue);
                }
            }
            case "insert" -> {
                Map<String, String> values = new LinkedHashMap<>();
                children.forEach(c -> values.put(c.getKey(), c.getValue()));
                Map<String, String> record = tables.insert(table, values, user);
                element(out, "sys_id", record.get("sys_id"));
                if (record.containsKey("number")) {
                    element(out, "number", record.get("number"));
                }
            }
            case "aggregate" -> {
                List<Map<String, String>> records = select.apply(table, params.get("__encoded_query"));
                out.append("<aggregateResult>");
                // Only COUNT and MAX produce an element here, and any other child, such as SUM,
                // AVG or MIN, is silently ignored in this stub, unlike ServiceNow, whose aggregate
                // operation also computes SUM, AVG and MIN.
                for (Map.Entry<String, String> c : children) {
                    if ("COUNT".equals(c.getKey())) {
                        element(out, "COUNT", String.valueOf(records.size()));
                    } else if ("MAX".equals(c.getKey())) {
                        element(out, "MAX", stats.aggregate(table, records, "max", c.getValue()));
                    }
                }
                out.append("</aggregateResult>");
            }
            // Any operation not matched above answers with a fault in this stub, unlike
            // ServiceNow, whose table web service also offers update, deleteRecord and
            // deleteMultiple.
            default -> {
                return fault("Unsupported action: " + op);
            }
        }
        out.append("</").append(op).append("Response>");
        return new Answer(false, envelope(out.toString()));
    }

    /** The query's records in the order of its ORDERBY terms, then of __order_by / __order_by_desc. */
    private List<Map<String, String>> selected(String table, Map<String, String> params) {
        StringBuilder query = new StringBuilder(params.getOrDefault("__encoded_query", ""));
        Stats.csv(params.get("__order_by")).forEach(f -> query.append("^ORDERBY").append(f));
        Stats.csv(params.get("__order_by_desc")).forEach(f -> query.append("^ORDERBYDESC").append(f));
        return select.apply(table, query.toString());
    }

    private static List<Map<String, String>> window(List<Map<String, String>> records, Map<String, String> params) {
        int first = (int) Math.min(records.size(), Math.max(0, Tables.parseLong(params.getOrDefault("__first_row", "0"))));
        long last = params.containsKey("__last_row") ? Tables.parseLong(params.get("__last_row")) : records.size();
        if (params.containsKey("__limit")) {
            last = Math.min(last, first + Tables.parseLong(params.get("__limit")));
        }
        return records.subList(first, (int) Math.max(first, Math.min(records.size(), last)));
    }

    private void record(StringBuilder out, String table, Map<String, String> record, List<String> fields, String displayValue) {
        boolean omitEmpty = tables.records("sys_properties").stream()
                .anyMatch(p -> "glide.soap.omit_null_values".equals(p.get("name")) && "true".equals(p.get("value")));
        for (String field : fields) {
            String value = tables.value(table, record, field);
            value = value == null ? "" : value;
            if ("true".equals(displayValue)) {
                value = nullToEmpty(tables.displayValue(table, record, field));
            } else if ("boolean".equals(tables.type(table, field)) && !value.isEmpty()) {
                // SOAP writes a boolean as 1 or 0
                value = "true".equals(value) || "1".equals(value) ? "1" : "0";
            }
            if (!(omitEmpty && value.isEmpty())) {
                element(out, field, value);
            }
            Map<String, String> d = tables.dictionary(table, field);
            if ("all".equals(displayValue) && d != null && !d.getOrDefault("reference", "").isEmpty()) {
                element(out, "dv_" + field, nullToEmpty(tables.displayValue(table, record, field)));
            }
        }
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) {
                return e;
            }
        }
        return null;
    }

    private static Answer fault(String message) {
        return new Answer(true, envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
                + escape(message) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENVELOPE + "\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
