/*
 * Reads an aggregate response shaped as {"result":{"stats":{"count":...,"max":{...}}}} into an
 * AggregateResponse. The response holds the count, the latest of the max dates, and an optional
 * ACL-check flag taken from the HTTP response stored in ClientHttpResponseHolder. When "result" or
 * "stats" is missing, a server "error" is reported first if there is one; otherwise the
 * deserializer raises its own parse error. Dates are parsed by the injected SncDateHelper.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.impl.rest.ClientHttpResponseHolder;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class RestAggregateResponseJsonDeserializer extends ValueDeserializer<AggregateResponse> {
    private final SncDateHelper sncDateHelper;

    public RestAggregateResponseJsonDeserializer(@Autowired SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    @Override
    public AggregateResponse deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        TreeNode result = treeNode.get("result");

        if (result == null) {
            // If the body carries "error", ErrorChecker throws with this prefix and the server's
            // message; otherwise control falls through to the generic exception.
            ErrorChecker.check(treeNode, p, "Expected a field 'result' but it was null. ServiceNow Responded with: ");
            throw new LordeTiaJsonParseException(p, "Expected a field 'result' but it was null.");
        }

        TreeNode stats = result.get("stats");

        if (stats == null) {
            ErrorChecker.check(treeNode, p, "LordeTia expected a field 'stats' but it was null. ServiceNow responded with: ");
            throw new StreamReadException(p, " LordeTia expected a field 'stats' but it was null.");
        }

        // Covers responses that contain both stats and an error.
        ErrorChecker.check(treeNode, p);

        String count = JsonDeserializerHelper.getValue(stats.get("count"), p);
        Long countAsLong = null;

        if (count != null) {
            // Text that is not an integer, such as "12.0", makes parseLong throw
            // NumberFormatException; a missing count leaves the value null.
            countAsLong = Long.parseLong(count);
        }

        // get the latest of the max dates
        TreeNode max = stats.get("max");
        Date maxDate = null;

        if (max != null) {
            // The loop keeps the latest parsed date. Fields A=d1, B=null and C=d2 with d2 after d1
            // give d1, then d1 again, then d2. A leading null simply leaves maxDate null until a
            // real date appears.
            for (String fieldName : max.propertyNames()) {
                Date date = stringToDate(JsonDeserializerHelper.getValue(max.get(fieldName), p));

                if (maxDate == null || (date != null && date.after(maxDate))) {
                    maxDate = date;
                }
            }
        }

        Optional<Boolean> checkAcl = extractCheckAclHeader();
        return new AggregateResponse(countAsLong, maxDate, checkAcl);
    }

    /**
     * The result is empty when no response is held, when there are no headers or when the header
     * is absent. Otherwise only the first value counts: "true" in any letter case gives true and
     * anything else gives false.
     */
    private static Optional<Boolean> extractCheckAclHeader() {
        Optional<Boolean> checkAcl = Optional.empty();

        if (ClientHttpResponseHolder.get() != null) {
            ClientHttpResponse clientHttpResponse = ClientHttpResponseHolder.get();

            if (clientHttpResponse.getHeaders() != null) {
                List<String> values = clientHttpResponse.getHeaders().get("X-LordeTia-AclCheck");

                if (values != null && !values.isEmpty()) {
                    checkAcl = Optional.of(Boolean.parseBoolean(values.getFirst()));
                }
            }
        }

        return checkAcl;
    }

    /**
     * Passes null through instead of handing it to the parser.
     */
    private Date stringToDate(String dateString) {
        Date date = null;

        if (dateString != null) {
            date = sncDateHelper.parseDate(dateString);
        }

        return date;
    }
}
