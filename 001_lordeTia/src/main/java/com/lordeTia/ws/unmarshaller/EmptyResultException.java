package com.lordeTia.ws.unmarshaller;

/**
 * Thrown by an unmarshaller when the response holds no result element at all. The web service
 * connector catches it and returns null for the call instead of reporting an error.
 */
public class EmptyResultException extends RuntimeException {

    public EmptyResultException() {
        super("The response contains no result.");
    }
}
