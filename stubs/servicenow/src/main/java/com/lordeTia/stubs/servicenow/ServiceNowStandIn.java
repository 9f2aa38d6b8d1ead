// Stand-in for a ServiceNow instance: answers the program's REST client (table, stats and attachment API, the performance
// API as the update set LordeTiaPerformanceApi.xml installs it, log-in, OAuth tokens, node discovery pages) from JSON
// data files, on 127.0.0.1 only.
package com.lordeTia.stubs.servicenow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * A small ServiceNow instance. Start it in-process with {@link #start(int, Path, int)} and {@link #stop()}, or run
 * {@link #main(String[])} with {@code port=<n> data=<folder> nodes=<n>} (or system properties {@code servicenow.port},
 * {@code servicenow.data}, {@code servicenow.nodes}).
 * <ul>
 * <li>{@code /api/now[/v<n>]/table/<table>[/<sys_id>]}: GET, POST, PATCH/PUT, DELETE;</li>
 * <li>{@code /api/now[/v<n>]/stats/<table>}: count, min, max, avg, sum, group by, having, order by;</li>
 * <li>{@code /api/now[/v<n>]/attachment/<sys_id>[/file]} and POST {@code /api/now/attachment/batch} with
 * {@code sm_attachment_sys_ids}: the file's content, unzipped from its sys_attachment_doc chunks;</li>
 * <li>{@code /api/lordetia/v1/performance/...}: the performance API the update set LordeTiaPerformanceApi.xml installs,
 * POSTs whose parameters travel in the form body: {@code table/<table>} (records as arrays of values in the order of
 * sysparm_fields, or as the table API writes them with sm_sn_compatibility or sm_response_style=default),
 * {@code stats/<table>}, {@code attachment/<sys_id>} (the file's content) and {@code attachments} (a batch);</li>
 * <li>{@code /oauth_token.do}: password, refresh_token and client_credentials grants (clients in oauth_entity);</li>
 * <li>POST {@code /<table>.do?SOAP}: the table's SOAP web service (see {@link Soap});</li>
 * <li>{@code /stats.do}, {@code /side_door.do}: pages that, like every answer opening a session, set the node cookies
 * JSESSIONID, glide_user_route and BIGipServerpool_*.</li>
 * </ul>
 * API calls need Basic authentication of an active sys_user (user_name, user_password) or a Bearer token.
 */
public final class ServiceNowStandIn {

    private static final Pattern API = Pattern.compile("^/api/now(?:/v\\d+)?/(table|stats|attachment)(?:/([^/]+))?(?:/([^/]+))?(?:/(file))?/?$");
    private static final Pattern PERFORMANCE_API = Pattern.compile("^/api/lordetia/v1/performance/(table|stats|attachment|attachments)(?:/([^/]+))?/?$");
    /**
     * Every access token here lasts these 1800 seconds whatever the client's access_token_lifespan
     * in oauth_entity says, whereas ServiceNow gives each OAuth client the access token lifespan
     * set on its oauth_entity record.
     */
    private static final long TOKEN_SECONDS = 1800;
    private static final Pattern SOAP = Pattern.compile("^/([^/]+)\\.do$");

    private final JsonMapper mapper = JsonMapper.builder().build();
    private final Tables tables;
    private final Stats stats;
    private final Soap soap;
    private final HttpServer server;
    private final int nodes;
    private final AtomicInteger nextNode = new AtomicInteger();
    private final AtomicLong requests = new AtomicLong();
    private final Instant started = Instant.now();
    /**
     * Sessions and both token maps live only in this object, so a new instance starts with none
     * and earlier tokens stop working, unlike ServiceNow, which keeps issued OAuth tokens in its
     * tables.
     */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();

    private record Token(String user, String clientId, Instant expires) { }

    private record Reply(int status, String contentType, byte[] body) { }

    private ServiceNowStandIn(int port, Path dataDir, int nodes) throws IOException {
        this.tables = new Tables(dataDir);
        this.stats = new Stats(tables);
        this.soap = new Soap(tables, stats, this::select);
        this.nodes = Math.max(1, nodes);
        // The server listens on the loopback address only, so only clients on the same machine
        // reach it, unlike a ServiceNow instance.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        this.server.createContext("/", this::handle);
    }

    /** Starts an instance on 127.0.0.1; port 0 takes a free port (see {@link #port()}). */
    public static ServiceNowStandIn start(int port, Path dataDir, int nodes) throws IOException {
        ServiceNowStandIn instance = new ServiceNowStandIn(port, dataDir, nodes);
        instance.server.start();
        return instance;
    }

    public static ServiceNowStandIn start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, 2);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL, e.g. http://127.0.0.1:8089 (serviceNow.protocol=http, serviceNow.host=127.0.0.1, serviceNow.port). */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("port", System.getProperty("servicenow.port", "8089"));
        settings.put("data", System.getProperty("servicenow.data", Files.isDirectory(Path.of("data")) ? "data" : "stubs/servicenow/data"));
        settings.put("nodes", System.getProperty("servicenow.nodes", "2"));
        for (String arg : args) {
            String[] kv = arg.replaceFirst("^--", "").split("=", 2);
            if (kv.length == 2) {
                settings.put(kv[0], kv[1]);
            }
        }
        ServiceNowStandIn instance = start(Integer.parseInt(settings.get("port")), Path.of(settings.get("data")),
                Integer.parseInt(settings.get("nodes")));
        Runtime.getRuntime().addShutdownHook(new Thread(instance::stop));
        System.out.println("ServiceNow stand-in on " + instance.url() + " with data from " + Path.of(settings.get("data")).toAbsolutePath());
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        long begin = System.nanoTime();
        requests.incrementAndGet();
        Reply reply;
        try {
            int node = session(exchange);
            reply = dispatch(exchange, node);
        } catch (IllegalArgumentException e) {
            reply = error(400, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply = error(500, e.toString(), null);
        }
        exchange.getResponseHeaders().add("X-TRANSACTION-TIME-MS", String.valueOf((System.nanoTime() - begin) / 1_000_000));
        if (reply.contentType() != null) {
            exchange.getResponseHeaders().add("Content-Type", reply.contentType());
        }
        byte[] body = reply.body() == null ? new byte[0] : reply.body();
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange, int node) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("/stats.do".equals(path)) {
            return html("<html><body><h2>Servlet statistics</h2><p>Connected to cluster node: standin:" + nodeName(node)
                    + "</p><p>Servlet uptime: " + (Instant.now().getEpochSecond() - started.getEpochSecond()) + " s</p><p>Nodes: "
                    + nodes + "</p><p>Transactions: " + requests.get() + "</p><p>Sessions: " + sessions.size() + "</p></body></html>");
        }
        if ("/side_door.do".equals(path)) {
            return html("<html><body><form action=\"login.do\" method=\"post\"><input name=\"user_name\"/>"
                    + "<input name=\"user_password\" type=\"password\"/></form><!-- " + nodeName(node) + " --></body></html>");
        }
        if ("/oauth_token.do".equals(path)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            return oauthToken(params, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        Matcher soapPath = SOAP.matcher(path);
        if (soapPath.matches() && params.containsKey("SOAP") && "POST".equals(method)) {
            return soap(exchange, URLDecoder.decode(soapPath.group(1), StandardCharsets.UTF_8), params.get("displayvalue"));
        }

        Matcher m = API.matcher(path);
        Matcher performance = PERFORMANCE_API.matcher(path);
        if (!m.matches() && !performance.matches()) {
            return error(400, "Requested URI does not represent any resource", path);
        }
        // After this one check no ACL is applied: any authenticated active user may read, change
        // and delete every record of every table, while ServiceNow filters records and fields by
        // its ACLs.
        String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "BASIC realm=\"Service-now\"");
            return error(401, "User Not Authenticated", "Required to provide Auth information");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (performance.matches()) {
            if (!"POST".equals(method)) {
                return error(405, "Method not Supported", method);
            }
            params.putAll(bodyValues(exchange, body));
            String name = performance.group(2) == null ? "" : URLDecoder.decode(performance.group(2), StandardCharsets.UTF_8);
            return performanceApi(performance.group(1), name, params, "http://" + exchange.getRequestHeaders().getFirst("Host"), exchange);
        }
        String api = m.group(1);
        String name = m.group(2) == null ? "" : URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
        String id = m.group(3) == null ? null : URLDecoder.decode(m.group(3), StandardCharsets.UTF_8);
        if ("attachment".equals(api)) {
            if ("POST".equals(method)) {
                params.putAll(bodyValues(exchange, body));
            }
            return attachment(name, m.group(3) != null || m.group(4) != null, params);
        }
        if (!tables.exists(name)) {
            return error(400, "Invalid table " + name, null);
        }
        if ("stats".equals(api)) {
            List<Map<String, String>> selected = select(name, params.get("sysparm_query"));
            return json(200, Map.of("result", stats.result(name, selected, params)));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return switch (method) {
            case "GET" -> id == null ? list(name, params, base, exchange) : one(name, id, params, base);
            case "POST" -> {
                Map<String, String> record = tables.insert(name, bodyValues(exchange, body), user);
                yield json(201, Map.of("result", render(name, record, fields(name, params), params, base)));
            }
            case "PATCH", "PUT" -> {
                Map<String, String> record = id == null ? null : tables.update(name, id, bodyValues(exchange, body), user);
                yield record == null ? noRecord()
                        : json(200, Map.of("result", render(name, record, fields(name, params), params, base)));
            }
            case "DELETE" -> id != null && tables.delete(name, id, user) ? new Reply(204, null, null) : noRecord();
            default -> error(405, "Method not Supported", method);
        };
    }

    private Reply list(String table, Map<String, String> params, String base, HttpExchange exchange) {
        List<Map<String, String>> selected = select(table, params.get("sysparm_query"));
        int offset = (int) Math.max(0, Tables.parseLong(params.getOrDefault("sysparm_offset", "0")));
        int limit = params.containsKey("sysparm_limit") ? (int) Tables.parseLong(params.get("sysparm_limit")) : 10000;
        List<String> fields = fields(table, params);
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = offset; i < selected.size() && result.size() < limit; i++) {
            result.add(render(table, selected.get(i), fields, params, base));
        }
        if (!"true".equals(params.get("sysparm_suppress_pagination_header"))) {
            exchange.getResponseHeaders().add("X-Total-Count", String.valueOf(selected.size()));
        }
        return json(200, Map.of("result", result));
    }

    private Reply one(String table, String sysId, Map<String, String> params, String base) {
        Map<String, String> record = tables.get(table, sysId);
        if (record == null || !new EncodedQuery(params.get("sysparm_query")).matches(tables, table, record)) {
            return noRecord();
        }
        return json(200, Map.of("result", render(table, record, fields(table, params), params, base)));
    }

    /** A table's SOAP web service (POST /<table>.do?SOAP), for a user of the table API. */
    private Reply soap(HttpExchange exchange, String table, String displayValue) throws IOException {
        String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "BASIC realm=\"Service-now\"");
            return error(401, "User Not Authenticated", "Required to provide Auth information");
        }
        try {
            Soap.Answer answer = soap.answer(table, displayValue, exchange.getRequestBody().readAllBytes(), user);
            return new Reply(answer.fault() ? 500 : 200, "text/xml;charset=UTF-8", answer.xml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid SOAP request: " + e.getMessage(), e);
        }
    }

    /** The records the query selects, in the order it asks for (stored order otherwise). */
    private List<Map<String, String>> select(String table, String query) {
        EncodedQuery q = new EncodedQuery(query);
        List<Map<String, String>> selected = new ArrayList<>();
        for (Map<String, String> r : tables.records(table)) {
            if (q.matches(tables, table, r)) {
                selected.add(r);
            }
        }
        selected.sort(q.comparator(tables, table));
        return selected;
    }

    /** sysparm_fields; else the list elements of sysparm_view (sys_ui_view, sys_ui_list, sys_ui_list_element); else all fields. */
    private List<String> fields(String table, Map<String, String> params) {
        List<String> fields = Stats.csv(params.get("sysparm_fields"));
        if (!fields.isEmpty()) {
            return fields;
        }
        String view = params.get("sysparm_view");
        if (view != null && !view.isBlank()) {
            List<String> viewIds = tables.records("sys_ui_view").stream().filter(v -> view.equals(v.get("name"))).map(v -> v.get("sys_id")).toList();
            List<String> listIds = tables.records("sys_ui_list").stream()
                    .filter(l -> table.equals(l.get("name")) && viewIds.contains(l.get("view"))).map(l -> l.get("sys_id")).toList();
            List<String> elements = tables.records("sys_ui_list_element").stream().filter(e -> listIds.contains(e.get("list_id")))
                    .sorted(Comparator.comparingLong(e -> Tables.parseLong(e.get("position")))).map(e -> e.get("element")).toList();
            if (!elements.isEmpty()) {
                return elements;
            }
        }
        return tables.fieldNames(table);
    }

    /** One record as the table API writes it, by sysparm_display_value (false, true, all) and sysparm_exclude_reference_link. */
    private Map<String, Object> render(String table, Map<String, String> record, List<String> fields, Map<String, String> params, String base) {
        String mode = params.getOrDefault("sysparm_display_value", "false").toLowerCase();
        boolean link = !"true".equals(params.get("sysparm_exclude_reference_link"));
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> known = tables.fieldNames(table);
        for (String field : fields) {
            String value = tables.value(table, record, field);
            if (value == null) {
                if (!known.contains(field)) {
                    continue;
                }
                value = "";
            }
            int dot = field.lastIndexOf('.');
            String fieldTable = dot < 0 ? table : tables.referencedTable(table, field.substring(0, dot));
            Map<String, String> d = fieldTable == null ? null : tables.dictionary(fieldTable, field.substring(dot + 1));
            String reference = d == null ? "" : d.getOrDefault("reference", "");
            boolean withLink = link && !reference.isEmpty() && !value.isEmpty();
            String href = base + "/api/now/table/" + reference + "/" + value;
            if ("true".equals(mode) || "all".equals(mode)) {
                String display = tables.displayValue(table, record, field);
                if ("all".equals(mode) || withLink) {
                    Map<String, String> both = new LinkedHashMap<>();
                    both.put("display_value", display);
                    if ("all".equals(mode)) {
                        both.put("value", value);
                    }
                    if (withLink) {
                        both.put("link", href);
                    }
                    out.put(field, both);
                } else {
                    out.put(field, display);
                }
            } else if (withLink) {
                Map<String, String> both = new LinkedHashMap<>();
                both.put("link", href);
                both.put("value", value);
                out.put(field, both);
            } else {
                out.put(field, value);
            }
        }
        return out;
    }

    /**
     * The performance API's operations. A read of records pages as the table API does (sysparm_query, sysparm_limit,
     * sysparm_offset) and reads at most sm_limit_with_acl records and for at most sm_max_duration seconds a call; it
     * answers in the table API's form with sm_sn_compatibility=true or sm_response_style=default, else each record as
     * an array of its sysparm_fields values (dv_&lt;field&gt; the field's display value, null for an unknown field,
     * runs of empty values as their count unless sm_compress_empty_fields=false). sm_count_type (GlideRecord or
     * GlideAggregate) counts the same records either way.
     */
    private Reply performanceApi(String operation, String name, Map<String, String> params, String base, HttpExchange exchange) {
        if (operation.equals("attachment") || operation.equals("attachments")) {
            if (operation.equals("attachments") && !params.containsKey("sm_attachment_sys_ids")) {
                throw new IllegalArgumentException("sm_attachment_sys_ids is required");
            }
            return attachment(name, true, params);
        }
        if (!tables.exists(name)) {
            return error(400, "Invalid table " + name, null);
        }
        if (operation.equals("stats")) {
            return json(200, Map.of("result", stats.result(name, select(name, params.get("sysparm_query")), params)));
        }
        if (params.containsKey("sm_limit_with_acl")) {
            long limit = Math.min(Tables.parseLong(params.get("sm_limit_with_acl")), Tables.parseLong(params.getOrDefault("sysparm_limit", "10000")));
            params.put("sysparm_limit", String.valueOf(limit));
        }
        if ("true".equals(params.get("sm_sn_compatibility")) || "default".equals(params.get("sm_response_style"))) {
            return list(name, params, base, exchange);
        }
        long deadline = params.containsKey("sm_max_duration") ? System.nanoTime() + Tables.parseLong(params.get("sm_max_duration")) * 1_000_000_000L : Long.MAX_VALUE;
        List<Map<String, String>> selected = select(name, params.get("sysparm_query"));
        int offset = (int) Math.max(0, Tables.parseLong(params.getOrDefault("sysparm_offset", "0")));
        int limit = params.containsKey("sysparm_limit") ? (int) Tables.parseLong(params.get("sysparm_limit")) : 10000;
        boolean compress = !"false".equals(params.get("sm_compress_empty_fields"));
        boolean displayValues = "true".equalsIgnoreCase(params.get("sysparm_display_value"));
        List<String> fields = fields(name, params);
        List<String> known = tables.fieldNames(name);
        List<List<Object>> result = new ArrayList<>();
        for (int i = offset; i < selected.size() && result.size() < limit && System.nanoTime() < deadline; i++) {
            List<Object> row = new ArrayList<>();
            for (String field : fields) {
                boolean display = displayValues || field.startsWith("dv_");
                String path = field.startsWith("dv_") ? field.substring(3) : field;
                String value = display ? tables.displayValue(name, selected.get(i), path) : tables.value(name, selected.get(i), path);
                if (value == null && !known.contains(path) && !path.contains(".")) {
                    row.add(null);
                } else if ((value == null || value.isEmpty()) && compress) {
                    if (!row.isEmpty() && row.getLast() instanceof Integer count) {
                        row.set(row.size() - 1, count + 1);
                    } else {
                        row.add(1);
                    }
                } else {
                    row.add(value == null ? "" : value);
                }
            }
            result.add(row);
        }
        return json(200, Map.of("result", result));
    }

    private Reply attachment(String sysId, boolean file, Map<String, String> params) {
        String batch = params.get("sm_attachment_sys_ids");
        if (batch != null) {
            List<List<String>> result = new ArrayList<>();
            for (String id : Stats.csv(batch)) {
                byte[] content = content(id);
                if (content != null) {
                    result.add(List.of(id, Base64.getEncoder().encodeToString(content)));
                }
            }
            return json(200, Map.of("result", result));
        }
        Map<String, String> meta = tables.get("sys_attachment", sysId);
        if (meta == null) {
            return noRecord();
        }
        if (file) {
            byte[] content = content(sysId);
            return new Reply(200, "application/octet-stream", content);
        }
        return json(200, Map.of("result", meta));
    }

    /** The attachment's file content: its sys_attachment_doc chunks (Base64 of gzipped bytes) joined by position, unzipped. */
    private byte[] content(String attachmentSysId) {
        Map<String, String> attachment = tables.get("sys_attachment", attachmentSysId);
        if (attachment == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tables.records("sys_attachment_doc").stream().filter(d -> attachmentSysId.equals(d.get("sys_attachment")))
                .sorted(Comparator.comparingLong(d -> Tables.parseLong(d.get("position"))))
                .forEach(d -> out.writeBytes(Base64.getDecoder().decode(d.get("data"))));
        if ("false".equals(attachment.get("compressed"))) {
            return out.toByteArray();
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply oauthToken(Map<String, String> params, String authorization) {
        String clientId = params.get("client_id");
        String clientSecret = params.get("client_secret");
        String[] basic = basicCredentials(authorization);
        if (basic != null) {
            // an OAuth client sends its id and secret form-encoded inside the Basic header (RFC 6749, 2.3.1)
            clientId = URLDecoder.decode(basic[0], StandardCharsets.UTF_8);
            clientSecret = URLDecoder.decode(basic[1], StandardCharsets.UTF_8);
        }
        Map<String, String> client = null;
        for (Map<String, String> c : tables.records("oauth_entity")) {
            if (c.getOrDefault("client_id", "").equals(clientId) && !"false".equals(c.get("active"))) {
                client = c;
            }
        }
        if (client == null || !client.getOrDefault("client_secret", "").equals(clientSecret == null ? "" : clientSecret)) {
            return oauthDenied();
        }
        String grant = params.getOrDefault("grant_type", "");
        String user;
        boolean refreshable = true;
        switch (grant) {
            case "password" -> user = checkPassword(params.get("username"), params.get("password"));
            case "refresh_token" -> {
                Token t = refreshTokens.get(params.getOrDefault("refresh_token", ""));
                user = t != null && t.expires().isAfter(Instant.now()) && t.clientId().equals(clientId) ? t.user() : null;
            }
            case "client_credentials" -> {
                Map<String, String> runAs = tables.get("sys_user", client.getOrDefault("user", ""));
                user = runAs == null ? null : runAs.get("user_name");
                refreshable = false;
            }
            default -> {
                return json(400, Map.of("error", "unsupported_grant_type", "error_description", "Unsupported grant type " + grant));
            }
        }
        if (user == null) {
            return oauthDenied();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        String access = newToken();
        accessTokens.put(access, new Token(user, clientId, Instant.now().plusSeconds(TOKEN_SECONDS)));
        answer.put("access_token", access);
        if (refreshable) {
            String refresh = "refresh_token".equals(grant) ? params.get("refresh_token") : newToken();
            long refreshSeconds = Tables.parseLong(client.getOrDefault("refresh_token_lifespan", "8640000"));
            refreshTokens.putIfAbsent(refresh, new Token(user, clientId, Instant.now().plusSeconds(refreshSeconds)));
            answer.put("refresh_token", refresh);
        }
        answer.put("scope", params.getOrDefault("scope", "useraccount"));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", TOKEN_SECONDS - 1);
        return json(200, answer);
    }

    private Reply oauthDenied() {
        return json(401, Map.of("error_description", "access_denied", "error", "server_error"));
    }

    /** The user name behind a Basic or Bearer authorization, or null. */
    private String authenticate(String authorization) {
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Token t = accessTokens.get(authorization.substring(7).trim());
            return t != null && t.expires().isAfter(Instant.now()) ? t.user() : null;
        }
        String[] basic = basicCredentials(authorization);
        return basic == null ? null : checkPassword(basic[0], basic[1]);
    }

    private String checkPassword(String userName, String password) {
        for (Map<String, String> u : tables.records("sys_user")) {
            // The given password is compared as plain text with the user_password value in the
            // data files, whereas ServiceNow stores that field as a one-way hash and checks
            // against the hash.
            if (u.getOrDefault("user_name", "").equals(userName) && password != null && password.equals(u.get("user_password"))
                    && !"false".equals(u.get("active")) && !"true".equals(u.get("locked_out"))) {
                return userName;
            }
        }
        return null;
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /**
     * The node serving this request: a known JSESSIONID keeps its node; otherwise a new session is opened on the next
     * node in turn and its cookies are set, as a load balancer in front of several nodes does.
     */
    private int session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && "JSESSIONID".equals(kv[0]) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        int node = Math.floorMod(nextNode.getAndIncrement(), nodes);
        String sessionId = HexFormat.of().withUpperCase().formatHex(md5(UUID.randomUUID().toString()));
        sessions.put(sessionId, node);
        int ip = 0x0100007F; // 127.0.0.1 as the BIG-IP cookie writes it (bytes reversed)
        int port = 16000 + node;
        int swappedPort = ((port & 0xFF) << 8) | (port >> 8);
        var headers = exchange.getResponseHeaders();
        headers.add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/; HttpOnly");
        headers.add("Set-Cookie", "glide_user_route=glide." + HexFormat.of().formatHex(md5(nodeName(node))) + "; Path=/; HttpOnly");
        headers.add("Set-Cookie", "BIGipServerpool_standin=" + Integer.toUnsignedString(ip) + "." + swappedPort + ".0000; Path=/");
        headers.add("Set-Cookie", "glide_session_store=" + sessionId + "; Path=/; HttpOnly");
        return node;
    }

    private static String nodeName(int node) {
        return "node" + (node + 1);
    }

    private Map<String, String> bodyValues(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new LinkedHashMap<>();
        }
        if (contentType != null && contentType.contains("x-www-form-urlencoded")) {
            return parseForm(text);
        }
        Map<String, Object> raw = mapper.readValue(text, new TypeReference<Map<String, Object>>() { });
        Map<String, String> values = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            Object one = v instanceof List<?> list ? (list.isEmpty() ? "" : list.getFirst()) : v;
            values.put(k, one == null ? "" : one.toString());
        });
        return values;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json;charset=UTF-8", mapper.writeValueAsBytes(body));
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String message, String detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("detail", detail);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("status", "failure");
        return json(status, body);
    }

    private Reply noRecord() {
        return error(404, "No Record found", "Record doesn't exist or ACL restricts the record retrieval");
    }

    private static String newToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                (UUID.randomUUID() + "" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
