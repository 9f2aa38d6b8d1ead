/*
 * Rebuilds a PhaseExecution from its JSON tree, accepting both the compact field names written by
 * PhaseExecutionSerializer and the older long names. The phase name and the result key may each be
 * a numeric id resolved through a lookup map, or text; steps and arguments are read through
 * DeserializationHelper.
 */
package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.logs.ResultKeyId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

public class PhaseExecutionDeserializer extends ValueDeserializer<PhaseExecution> {

    private static final Map<Integer, PhaseName> idToPhaseName = PhaseName.idMap();
    private static final Map<Integer, String> idToKey = ResultKeyId.idToKeyMap();
    private static final TypeReference<ArrayList<StepExecution>> typeReferenceStepExecution = new TypeReference<>() {
    };


    @Override
    public PhaseExecution deserialize(final JsonParser p, final DeserializationContext ctxt)
            throws JacksonException {
        final JsonNode jsonNode = ctxt.readTree(p);

        final PhaseName phaseName = deserializePhaseName(p, jsonNode, ctxt);
        // Steps default to null when neither "s" nor "steps" is present.
        final List<StepExecution> steps = DeserializationHelper.deserializeObject("s", "steps", typeReferenceStepExecution, null, jsonNode, p);
        final String resultKey = deserializeResultKey(p, jsonNode);
        // Absent arguments become an empty array, matching the serializer, which omits "a" when
        // there are none.
        final Object[] resultArgs = DeserializationHelper.deserializeObject("a", "resultArgs", Object[].class, new Object[0], jsonNode, p);

        final PhaseExecution phaseExecution = new PhaseExecution(phaseName, steps);
        phaseExecution.setResultKey(resultKey, resultArgs);

        return phaseExecution;
    }

    private String deserializeResultKey(final JsonParser p, final JsonNode treeNode) {
        final Integer resultKeyInt = DeserializationHelper.deserializeObject("r", Integer.class, null, treeNode, p);
        if (resultKeyInt != null) {
            try {
                final String resultKeyResolved = idToKey.get(resultKeyInt);
                // An id missing from the map, or mapped to an empty key, falls through to the
                // string form; e.g. r=7 with no entry for 7 yields the "rs" or "resultKey" value,
                // or "" if both are absent.
                if (resultKeyResolved != null && !resultKeyResolved.isEmpty()) {
                    return resultKeyResolved;
                }
            } catch (Exception ignored) {
            }
        }

        // fall back to the result key stored as a string
        return DeserializationHelper.deserializeObject("rs", "resultKey", String.class, "", treeNode, p);
    }

    private PhaseName deserializePhaseName(final JsonParser p, final JsonNode jsonNode, final DeserializationContext ctxt) {
        JsonNode nameNode = jsonNode.get("n");
        if (nameNode == null) {
            nameNode = jsonNode.get("name");
        }

        final JsonToken nameToken = nameNode.asToken();
        final PhaseName phaseName;
        // A numeric name is an id looked up in the PhaseName id map, so an unknown id yields null;
        // any other token is read as the enum value.
        if (nameToken.isNumeric()) {
            phaseName = idToPhaseName.get(ctxt.readTreeAsValue(nameNode, Integer.class));
        } else {
            phaseName = ctxt.readTreeAsValue(nameNode, PhaseName.class);
        }

        return phaseName;
    }

}
