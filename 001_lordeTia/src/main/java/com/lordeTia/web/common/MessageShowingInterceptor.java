package com.lordeTia.web.common;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.web.servlet.AsyncHandlerInterceptor;

public interface MessageShowingInterceptor extends AsyncHandlerInterceptor
{
    /**
     * Adds new static message to current request.
     *
     * @param message    i18n message key
     * @param args args for i18n message
     */
    public void addMessage(String message, Object...args);


    /**
     * Each callback may add, replace or remove entries; the map key identifies a message, so equal
     * keys overwrite.
     */
    public static interface Callback {

        void beforeProcessed(HttpServletRequest request, Map<String, StaticMessageInterceptor.TopBarMessage> messages);

    }
}
