/*
 * Abstract base for audit events. The constructor records who acted (from the current Spring
 * Security authentication, else "anonymous"), the creation time, an optional error code, and an
 * event name taken from the subclass's simple name. Subclasses can build a JSON payload by passing
 * alternating names and values to getData(Object...) or getDataControlVisibility. These walk the
 * pairs, quote and escape values, and expand collections into arrays, while JsonString values go
 * in raw so payloads can nest.
 */
package com.lordeTia.domain.audit;

import com.lordeTia.service.mirror.errors.ErrorCode;

import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AuditEvent {
    private static final String TO_STRING_PREFIX_FORMAT = "%s [%s, %s]";
    /**
     * The pattern is applied in the JVM default time zone as read when this class loads.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(TimeZone.getDefault().toZoneId());

    private String name;
    private String performedBy;
    private final Date date;
    private String errorCode = null;

    /**
     * this() runs first so performer, date and name are set; an empty Optional leaves errorCode
     * null.
     */
    public AuditEvent(Optional<ErrorCode> errorCode) {
        this();
        errorCode.ifPresent(code -> this.errorCode = code.getCode());
    }

    public AuditEvent() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication!=null){
            performedBy=authentication.getName();
        }
        // Covers both a missing authentication and one whose getName returns null.
        if (performedBy == null) {
            performedBy = "anonymous";
        }
        date = new Date();
        // Example: a subclass LoginAuditEvent yields name "Login"; a class not ending in
        // AuditEvent keeps its full simple name.
        name = getClass().getSimpleName();
        if(name.endsWith("AuditEvent")){
            name = name.substring(0,name.length()-"AuditEvent".length());
        }
    }

    @Override
    public String toString() {
        return toStringPrefix();
    }

    /**
     * Gives "LoginAuditEvent [anonymous, yyyy-MM-dd HH:mm:ss]", using the full class name rather
     * than the stripped name.
     */
    protected String toStringPrefix() {
        return String.format(TO_STRING_PREFIX_FORMAT, getClass().getSimpleName(), performedBy, formatDateTime(date));
    }

    public String getPerformedBy() {
        return performedBy;
    }

    public String getName() {
        return  name;
    }

    /**
     * Returns an empty string unless a subclass overrides it; a call with no arguments resolves
     * here, not to getData(Object...), because Java prefers the non-varargs overload.
     */
    public String getData(){
        return "";
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns a JsonString instance.
     * @param params params and values to be included in Json output. One param is getting two elements. First is the
     *               param, then the value.
     * @param ignore param names to ignore when outputting json, together with their values
     * @return JsonString with json content. The returned json always starts with {
     */
    protected JsonString getDataControlVisibility(Set<String> ignore, Object... params) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        getDataInternal(sb, ignore, params);
        sb.append("}");
        return new JsonString(sb.toString());
    }

    /**
     * Returns a JsonString instance.
     * @param params params and values to be included in Json output. One param is getting two elements. First is the
     *               param, then the value.
     * @return JsonString with json content. The returned json always starts with {
     */
    protected JsonString getData(Object... params) {
       return getDataControlVisibility(Collections.emptySet(), params);
    }

    private void getDataInternal(StringBuilder sb, Set<String> ignore, Object... params) {
        boolean isParamName = true;
        boolean isFirstParam = true;
        for (int i = 0; i < params.length; i++) {
            // An ignored name skips itself and, through the extra i++, its value, so names and
            // values stay paired; with ignore {"roles"}, ("user","bob","roles","x") gives "user":
            // "bob".
            if (isParamName && ignore.contains(params[i])) {
                i++;
                continue;
            } else {
                if (!isFirstParam) {
                    // ": " goes before a value and ", " before the next name;
                    // ("user","bob","roles",List.of("a","b")) gives "user": "bob", "roles": ["a",
                    // "b"] inside the braces.
                    sb.append(isParamName ? ", " : ": ");
                }
                isFirstParam = false;
                isParamName = !isParamName;
                // Every element is quoted, so a list of numbers becomes an array of strings.
                if (params[i] != null && params[i] instanceof Collection coll){
                    // this is collection, get stringified list for this
                    sb.append("[");
                    int j = 0;
                    for (Object o : coll) {
                        if (j > 0) {
                            sb.append(", ");
                        }
                        sb.append('"');
                        appendValue(sb, o);
                        sb.append('"');
                        ++j;
                    }
                    sb.append("]");
                } else if(params[i] instanceof JsonString){
                    sb.append(((JsonString) params[i]).json);
                } else {
                    sb.append('"');
                    appendValue(sb, params[i]);
                    sb.append('"');
                }
            }
        }
    }

    private void appendValue(StringBuilder sb, Object value) {
        // A null value writes nothing, so it appears as "" rather than JSON null.
        if(value == null) {
            return;
        }
        if (value instanceof Date) {
            sb.append(formatDateTime(value));
        } else {
            appendEscaped(sb, String.valueOf(value));
        }
    }

    private static void appendEscaped(StringBuilder sb, String s) {
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
    }

    private String formatDateTime(Object date) {
        if (date instanceof Date) {
            return FORMATTER.format(((Date) date).toInstant());
        }
        return "";
    }

    /**
     * Unlike appendValue this does no escaping and keeps null as null.
     */
    protected String val(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return formatDateTime(value);
        }
        return value.toString();
    }

    /**
     * Wrapper telling getDataInternal to insert the text as-is rather than quote it.
     */
    protected static class JsonString {
        private final String json;

        public JsonString(String json) {
            this.json = json;
        }

        @Override
        public String toString() {
            return json;
        }
    }
}
