/*
 * Rebuilds a Guava Range of strings from JSON. An array is parsed as two prefixed bound strings
 * followed by the closing bracket; any other token is read as an object tree with endpoint and
 * bound-type fields. In both forms a missing side makes the range unbounded on that side, and with
 * both sides missing the result is Range.all().
 */
package com.lordeTia.util.jackson;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads a string range either from the array form written by RangeSerializer
 * or from the old object form.
 */
public class RangeDeserializer extends ValueDeserializer<Range<String>>  {

    @Override
    public Range<String> deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {

        if(p.currentToken() == JsonToken.START_ARRAY) {

            // Exactly two string elements are accepted: a non-string element or a third element
            // raises RuntimeException.
            final String lowerBound = loadNextBound(p);
            final String upperBound = loadNextBound(p);

            verifyArrayEnds(p);
            return getRange(lowerBound, upperBound);
        } else {
            return deserializeOld(p, ctxt);
        }
    }

    private String loadNextBound(JsonParser p) {
        // Moves from the current token to the next element before checking it.
        p.nextToken();

        if(p.currentToken() != JsonToken.VALUE_STRING) {
            throw new RuntimeException("Invalid input.");
        }

        return p.readValueAs(String.class);
    }

    private void verifyArrayEnds(JsonParser p) {
        p.nextToken();

        if(p.currentToken() != JsonToken.END_ARRAY) {
            throw new RuntimeException("Invalid input.");
        }
    }

    /**
     * This is deserialization method for the old range serialization format.
     */
    private Range<String> deserializeOld(JsonParser p, DeserializationContext ctxt) {
        final JsonNode node = p.objectReadContext().readTree(p);

        final JsonNode lowerBound = node.get("lowerEndpoint");
        final JsonNode upperBound = node.get("upperEndpoint");
        final JsonNode lowerBoundType = node.get("lowerBoundType");
        final JsonNode upperBoundType = node.get("upperBoundType");

        // A missing field and a JSON null both count as no bound.
        final boolean hasLowerBound = lowerBound != null && !lowerBound.isNull();
        final boolean hasUpperBound = upperBound != null && !upperBound.isNull();

        if (hasLowerBound && hasUpperBound) {
            // Bound type text other than exactly CLOSED is treated as open.
            return Range.range(
                    lowerBound.textValue(),
                    getBoundTypeOld(lowerBoundType),
                    upperBound.textValue(),
                    getBoundTypeOld(upperBoundType)
            );
        } else if (hasLowerBound) {
            return Range.downTo(lowerBound.textValue(), getBoundTypeOld(lowerBoundType));
        } else if (hasUpperBound) {
            return Range.upTo(upperBound.textValue(), getBoundTypeOld(upperBoundType));
        } else {
            return Range.all();
        }

    }

    private Range<String> getRange(String lowerBound, String upperBound) {
        // An empty string marks the unbounded side, matching what RangeSerializer writes for it.
        final boolean hasLowerBound = lowerBound != null && !"".equals(lowerBound);
        final boolean hasUpperBound = upperBound != null && !"".equals(upperBound);


        // For example ["cA","oM"] becomes closed A to open M; Guava rejects a lower endpoint above
        // the upper one with IllegalArgumentException.
        if (hasLowerBound && hasUpperBound) {
            return Range.range(getBound(lowerBound),
                               getBoundType(lowerBound),
                               getBound(upperBound),
                               getBoundType(upperBound));
        } else if (hasLowerBound) {
            return Range.downTo(getBound(lowerBound), getBoundType(lowerBound));
        } else if (hasUpperBound) {
            return Range.upTo(getBound(upperBound), getBoundType(upperBound));
        } else {
            // ["",""] gives the unbounded range.
            return Range.all();
        }
    }

    private BoundType getBoundType(String node) {
        // Only a leading c means closed; o or any other first character means open.
        return "c".equals(node.substring(0, 1)) ? BoundType.CLOSED : BoundType.OPEN;
    }

    private BoundType getBoundTypeOld(JsonNode node) {
        return "CLOSED".equals(node.textValue()) ? BoundType.CLOSED : BoundType.OPEN;
    }

    private String getBound(String node) {
        // Drops the one-character prefix, so cA yields A and a bare c yields an empty endpoint.
        return node.substring(1);
    }
}
