/*
 * A StreamReadException that also carries the extracted error text as errorField, which is never
 * null and is "" when not given. getMessage returns the original message, without the parser
 * location that Jackson normally appends.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import tools.jackson.core.JsonParser;
import tools.jackson.core.exc.StreamReadException;

public class LordeTiaJsonParseException extends StreamReadException {
    private final String errorField;

    public LordeTiaJsonParseException(JsonParser p, String msg) {
        this(p, msg, "");
    }

    public LordeTiaJsonParseException(JsonParser p, String msg, String errorField) {
        super(p, msg);
        this.errorField = errorField == null ? "" : errorField;
    }

    public String getErrorField() {
        return errorField;
    }

    @Override
    public String getMessage() {
        return super.getOriginalMessage();
    }
}
