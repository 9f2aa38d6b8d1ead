package com.lordeTia.web.api.dto;

/**
 * The body of an API error response: {"message": ...}.
 */
public class ErrorDto {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
