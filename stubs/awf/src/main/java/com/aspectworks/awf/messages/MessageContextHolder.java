/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.messages;

import jakarta.servlet.http.HttpServletRequest;
import java.util.Map;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Gives the {@link MessageContext} of the current request. It is kept as the request attribute
 * {@value #ATTRIBUTE}, where the views read it, and is also put into the request's output FlashMap
 * under the same name: when the request ends in a redirect, the next request (and its view model)
 * starts with the same context and its messages. Outside a request (background threads) each
 * call gives a new context, which no view shows.
 */
public final class MessageContextHolder {

    /** Request, model and FlashMap attribute holding the MessageContext. */
    public static final String ATTRIBUTE = "messageContext";

    private MessageContextHolder() {
    }

    public static MessageContext getMessageContext() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes servletAttributes)) {
            return new MessageContext();
        }
        HttpServletRequest request = servletAttributes.getRequest();
        if (request.getAttribute(ATTRIBUTE) instanceof MessageContext messageContext) {
            return messageContext;
        }
        Map<String, ?> inputFlashMap = RequestContextUtils.getInputFlashMap(request);
        MessageContext messageContext = inputFlashMap != null && inputFlashMap.get(ATTRIBUTE) instanceof MessageContext previous
                ? previous : new MessageContext();
        FlashMap outputFlashMap = RequestContextUtils.getOutputFlashMap(request);
        if (outputFlashMap != null) {
            // the same object: messages added later still reach the redirect target
            outputFlashMap.put(ATTRIBUTE, messageContext);
        }
        request.setAttribute(ATTRIBUTE, messageContext);
        return messageContext;
    }
}
