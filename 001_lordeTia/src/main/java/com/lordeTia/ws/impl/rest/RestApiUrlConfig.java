package com.lordeTia.ws.impl.rest;

/**
 * Url prefix, name fragment and version of a REST API.
 */
public interface RestApiUrlConfig {

    /**
     * @return {@code api} name fragment.
     */
    String nameFragment();

    /**
     * @return {@code api} version.
     */
    String version();

    /**
     * @return {@code api} url prefix.
     */
    String urlPrefix();
}
