/*
 * Keeps one WizardDataStore per HTTP session under the attribute "wizardDataStore". The bean is
 * request-scoped behind a class proxy, so singletons can inject it while each call reaches the
 * current request's session. getDataStore creates and stores the object on first use. The static
 * lookup reads the same attribute from the thread-bound request without creating anything, and
 * returns empty outside servlet requests.
 */
package com.lordeTia.web.wizard;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stores the session information on {@link HttpSession}.
 */
@Scope(scopeName = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class WizardSession {

    private final HttpSession session;

    public WizardSession(HttpSession session) {
        this.session = session;
    }

    public WizardDataStore getDataStore() {
        // The attribute name must match the one read by the static getWizardDataStore.
        WizardDataStore wizardDataStore = (WizardDataStore) session.getAttribute("wizardDataStore");
        if (wizardDataStore == null) {
            wizardDataStore = new WizardDataStore();
            session.setAttribute("wizardDataStore", wizardDataStore);
        }
        return wizardDataStore;
    }

    /**
     * Returns the DataStore for the current session, if there is one, without going through the request-scoped proxy.
     */
    public static Optional<WizardDataStore> getWizardDataStore() {
        // No thread-bound servlet request, for example on a background thread, means there is no
        // session to read.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes)) {
            return Optional.empty();
        }
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
                .getRequest();
        // getSession(false) keeps a lookup from starting a new session; a missing session or
        // attribute yields an empty Optional.
        HttpSession httpSession = request.getSession(false);
        WizardDataStore wizardDataStore = httpSession == null ? null : (WizardDataStore) httpSession.getAttribute("wizardDataStore");
        return Optional.ofNullable(wizardDataStore);
    }
}
