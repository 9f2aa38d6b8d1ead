/*
 * Extends the framework locale interceptor so that a locale-change request which actually switches
 * the language adds a success message. preHandle stores the language in effect before the
 * superclass runs as a request attribute. postHandle reads it back and compares it with the
 * request's resolved locale, so both methods must see the same request.
 */
package com.lordeTia.web.i18n;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.i18n.LocaleChangeInterceptor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Customized locale interceptor, which adds a message when the locale changes.
 */
@Component("localeChangeInterceptor")
public class SnowLocaleChangeInterceptor extends LocaleChangeInterceptor {

    /** Request attribute to store the selected language before the change. */
    public static final String BEFORE_CHANGE_LANGUAGE_ATTRIBUTE =
            SnowLocaleChangeInterceptor.class.getName() + ".BEFORE_CHANGE_LANGUAGE_ATTRIBUTE";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws ServletException {
        if (isLocaleRequest(request)) {
            // The language is captured before delegating to super, so the stored value is the one
            // in effect before any change.
            request.setAttribute(BEFORE_CHANGE_LANGUAGE_ATTRIBUTE, LocaleContextHolder.getLocale().getLanguage());

            super.preHandle(request, response, handler);
        }
        // The superclass result is ignored, and the request always proceeds.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) throws Exception {
        if (isLocaleRequest(request)) {
            String beforeChangeLanguage = (String) request.getAttribute(BEFORE_CHANGE_LANGUAGE_ATTRIBUTE);
            String currentLanguage = RequestContextUtils.getLocale(request).getLanguage();
            // No message is added when the same language is selected again, for example 'de' to
            // 'de'.
            if (!beforeChangeLanguage.equals(currentLanguage)) {
                MessageContextHolder.getMessageContext().addSuccess("application.message.languageChanged", new Object[0]);
            }
        }
    }
}
