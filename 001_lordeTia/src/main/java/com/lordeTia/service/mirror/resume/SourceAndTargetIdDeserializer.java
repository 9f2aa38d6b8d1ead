/*
 * Reads a SourceAndTarget.Id from JSON. The token is read as a tree, its text is taken through
 * JsonDeserializerHelper, and the text is parsed with SourceAndTarget.Id.fromString.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.ws.impl.rest.json.deserializers.JsonDeserializerHelper;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

public class SourceAndTargetIdDeserializer extends ValueDeserializer<SourceAndTarget.Id> {

    @Override
    public SourceAndTarget.Id deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        JsonNode node = p.readValueAsTree();
        String value = JsonDeserializerHelper.getValue(node, p);
        // Null or empty text throws inside the try, so the catch below handles it, and any
        // fromString failure ends the same way. Both cases surface as a LordeTiaException naming
        // the value.
        try {
            if (value == null || "".equals(value)) {
                throw new LordeTiaException("Invalid SourceAndTargetId - it is empty.");
            }
            return SourceAndTarget.Id.fromString(value);
        }
        catch (Exception e) {
            throw new LordeTiaException("Failed to parse SourceAndTargetId: " + value);
        }
    }
}
