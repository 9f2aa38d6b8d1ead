package com.lordeTia.ws;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds static helpers only. The private constructor blocks instantiation and outside subclasses.
 */
public abstract class ServiceNowInstance {

    private ServiceNowInstance() {
    }

    /**
     * Sanitizes a ServiceNow instance name
     *
     * @param instance the instance to sanitize, can be a full URL or a plain host name
     * @return the full host name from the sanitized instance name
     */
    public static String sanitizeInstanceName(final String instance) {
        // Null passes through as null.
        if (instance == null) {
            return null;
        }

        String trimmedInstance = instance.trim();

        String host = getHostFromUrl(trimmedInstance);
        if (host == null) {
            host = getHostFromUrl("http://" + trimmedInstance);
        }

        // If neither form parses, the trimmed input is returned as is.
        return host != null ? host : trimmedInstance;
    }

    // Returns the host part of a URL. Returns null if the string cannot be parsed as a URL.
    private static String getHostFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
