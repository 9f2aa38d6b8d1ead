/*
 * Base for API controllers, giving subclasses the /api/ prefix and injected SncService and
 * ApiInputValidator fields.
 */
package com.lordeTia.web.api;

import com.lordeTia.ws.SncService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractApiController {

    public static final String URL_PREFIX = "/api/";

    @Autowired
    protected SncService sncService;

    @Autowired
    protected ApiInputValidator apiInputValidator;

}
