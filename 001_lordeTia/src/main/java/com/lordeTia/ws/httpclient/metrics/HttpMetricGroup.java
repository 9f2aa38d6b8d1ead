/*
 * Builds and splits the group names under which HTTP metrics are stored, each a request-type
 * prefix and a node id joined by an underscore. prepareName makes the names when metrics are
 * recorded. The two grouping methods split a set of such names back apart, so totals can be summed
 * per request type or per node.
 */
package com.lordeTia.ws.httpclient.metrics;

import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.RequestType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generated group for Http metric per a request and a node.
 *
 */
public class HttpMetricGroup {

    public static final String GET_KEYS = "getKeysAsync";

    public static final String GET_RECORDS = "getRecords";

    public static final String OTHER = "other";

    public static final List<String> ALL = Arrays.asList(GET_KEYS, GET_RECORDS, OTHER);

    private HttpMetricGroup() {
    }

    /**
     * Any request type other than GET_KEYS or GET_RECORDS falls into OTHER; for example, a
     * GET_RECORDS request on a node whose string form is n1 gives getRecords_n1.
     */
    public static String prepareName(AbstractRequest request, NodeId nodeId) {
        String groupPrefix;
        if (request.getRequestType() == RequestType.GET_KEYS) {
            groupPrefix = GET_KEYS;
        } else if (request.getRequestType() == RequestType.GET_RECORDS) {
            groupPrefix = GET_RECORDS;
        } else {
            groupPrefix = OTHER;
        }
        return groupPrefix + "_" + nodeId;
    }

    public static Map<String, Set<String>> groupByRequestType(Set<String> groups) {
        final Map<String, Set<String>> map = new HashMap<>();
        for (String group : groups) {
            // No prefix contains an underscore, so the first one ends the prefix; a name with no
            // underscore at all makes substring throw.
            String requestTypeGroup = group.substring(0, group.indexOf('_'));
            if (!map.containsKey(requestTypeGroup)) {
                map.put(requestTypeGroup, new HashSet<>());
            }

            map.get(requestTypeGroup).add(group);
        }

        return map;
    }

    public static Map<String, Set<String>> groupByNodeId(Set<String> groups) {
        final Map<String, Set<String>> map = new HashMap<>();
        for (String group : groups) {
            String nodeId = group.substring(group.indexOf('_') + 1);
            if (!map.containsKey(nodeId)) {
                map.put(nodeId, new HashSet<>());
            }

            map.get(nodeId).add(group);
        }

        return map;
    }
}
