/*
 * Reports whether the current request carries an isApiCall attribute that reads true, ignoring
 * case.
 */
package com.lordeTia.web.api;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class ApiCall {

    private ApiCall() {

    }

    public static boolean isApiRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Scope 0 is request scope; outside a request, or without the attribute, the result is
        // false.
        Object attribute = requestAttributes != null ? requestAttributes.getAttribute("isApiCall", 0) : null;
        return Boolean.parseBoolean(attribute != null ? attribute.toString() : "false");
    }

}
