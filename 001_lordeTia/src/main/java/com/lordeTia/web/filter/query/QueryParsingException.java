package com.lordeTia.web.filter.query;

import com.lordeTia.service.LordeTiaException;

/**
 * Thrown when an encoded query cannot be parsed
 */
public class QueryParsingException extends LordeTiaException {

    /**
     * Message only; rawQueryToJson returns this message in its {"error": ...} json.
     */
    public QueryParsingException(String message) {
        super(message);
    }

}
