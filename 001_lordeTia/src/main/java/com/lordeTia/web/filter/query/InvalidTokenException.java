package com.lordeTia.web.filter.query;

/**
 * Unchecked: a segment of an encoded query holds no known operator.
 */
@SuppressWarnings("serial")
public class InvalidTokenException extends RuntimeException {

    private final String token;

    public InvalidTokenException(String token) {
        super("Invalid token: " + token);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
