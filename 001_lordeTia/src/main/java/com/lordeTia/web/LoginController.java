package com.lordeTia.web;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.authentication.AuthenticationProviderOptions;
import com.lordeTia.security.realm.SecurityRealmProvider;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.system.properties.PropertiesAccessor;

import jakarta.servlet.http.HttpSession;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The login controller.
 */
@Controller
public class LoginController {

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private SecurityRealmProvider securityRealmProvider;

    @Autowired
    private Strategy strategy;


    /**
     * Shows the login page. This method executes initial page load logic and depending on configuration may redirect to login provider.
     *
     * @param model              the model map instance
     * @param showLogoutMessage  indicates if user logged out successfully
     * @param ssoMultipleTabs    the information about multiple tabs IdP request
     * @param tooManyRequests    the information about too many requests error code
     * @param session            the HTTP session instance being held by e.g. authentication exception
     *
     * @return the view path
     */
    @RequestMapping("/login")
    public String login(ModelMap model, @RequestParam(required = false) boolean showLogoutMessage,
                        @RequestParam(name = "ssoMultipleTabs", required = false) Boolean ssoMultipleTabs,
                        @RequestParam(required = false, defaultValue = "false") boolean tooManyRequests,
                        HttpSession session) {
        return doLogin(model, showLogoutMessage, ssoMultipleTabs, tooManyRequests, session, securityRealmProvider.getPrimary());
    }

    /**
     * If the LordeTia uses SSO as login provider this method can be used to login with the database realm.
     *
     * @param model              the model map instance
     * @param showLogoutMessage  indicates if user logged out successfully
     * @param tooManyRequests    the information about too many requests error code
     * @param session            the HTTP session instance being held by e.g. authentication exception
     *
     * @return the view path
     */
    @RequestMapping("/sideDoor")
    public String sideDoorLogin(ModelMap model, @RequestParam(required = false) boolean showLogoutMessage,
                                @RequestParam(required = false, defaultValue = "false") boolean tooManyRequests,
                                HttpSession session) {
        // Clears any earlier authentication failure before rendering. Without this, a failure left
        // over from the SSO flow would show as an error on the database login page. Because it is
        // removed first, doLogin never finds an exception on this path.
        session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");

        // The side door serves the database page only when the primary realm is SSO and the
        // property allows the database realm. Otherwise the caller goes to the regular login page.
        boolean primaryRealmIsSso = securityRealmProvider.getPrimary() == SecurityRealm.SSO;
        Boolean sideDoorEnabled = propertiesAccessor.getProperty("lordeTia.securityRealm.allowDatabaseRealm", Boolean.class, false);
        if (sideDoorEnabled && primaryRealmIsSso) {
            // The multiple tabs flag is passed as null because the database page never uses it.
            return doLogin(model, showLogoutMessage, null, tooManyRequests, session, SecurityRealm.DATABASE);
        } else {
            return "redirect:/login";
        }
    }

    /**
     * Shows the login page depending on the provided security realm.
     * For the SSO realm without an enabled login page, redirects to the login provider.
     *
     * @param model              the model map instance
     * @param showLogoutMessage  indicates if user logged out successfully
     * @param ssoMultipleTabs    the information about multiple tabs IdP request
     * @param tooManyRequests    the information about too many requests error code
     * @param session            the HTTP session instance being held by e.g. authentication exception
     * @param securityRealm      the security realm
     *
     * @return the view path
     */
    private String doLogin(ModelMap model, @RequestParam(required = false) boolean showLogoutMessage, Boolean ssoMultipleTabs, boolean tooManyRequests, HttpSession session, SecurityRealm securityRealm) {
        // Redirects straight to the SSO provider only when there is nothing to show. That means no
        // stored authentication failure, the SSO login page not enabled, and no multiple tabs
        // parameter. Any of these keeps the user on the local page, so a pending error is still
        // reported.
        if (securityRealm == SecurityRealm.SSO && !containsException(session) &&
            !propertiesAccessor.getProperty("lordeTia.auth.sso.loginPage.enabled", Boolean.class, false) && ssoMultipleTabs == null
        ) {
            String loginUrl = strategy.find(SecurityRealm.SSO, AuthenticationProviderOptions.class).getDefaultLoginUrl();
            return "redirect:" + loginUrl;
        }

        String viewName;
        if (securityRealm == SecurityRealm.SSO) {
            model.addAttribute("ssoLoginUrl", propertiesAccessor.getProperty("lordeTia.auth.sso.saml.urls.login"));
            model.addAttribute("selectDatabaseLinkState", AwfUtils.getEnabledOrRemovedState(isInternalSecurityRealmAllowed()));
            viewName = "loginSso";

            // The flag is a Boolean, so an absent parameter (null) differs from false. Any present
            // value stops the redirect above, but only true adds this message.
            if (ssoMultipleTabs != null && ssoMultipleTabs) {
                MessageContextHolder.getMessageContext().addInfo("application.security.securityRealm.sso.loginMultipleTabs");
            }
        } else {
            model.addAttribute("showSnippet", propertiesAccessor.getProperty("lordeTia.theme.showLoginPageSnippet", Boolean.class, false));
            model.addAttribute("eventName", propertiesAccessor.getProperty("lordeTia.theme.snippet.eventName", ""));
            model.addAttribute("eventLocation", propertiesAccessor.getProperty("lordeTia.theme.snippet.eventLocation", ""));
            model.addAttribute("licenseValidUntil", propertiesAccessor.getProperty("lordeTia.theme.snippet.licenseValidUntil", ""));
            model.addAttribute("prepopulateCredentials", propertiesAccessor.getProperty("lordeTia.demo.prepopulateCredentials.enabled", Boolean.class, false));
            model.addAttribute("rememberMeEnabled", propertiesAccessor.getProperty("lordeTia.security.rememberMeEnabled", Boolean.class, false));
            model.addAttribute("username", propertiesAccessor.getProperty("lordeTia.demo.prepopulateCredentials.username", String.class, ""));
            model.addAttribute("password", propertiesAccessor.getProperty("lordeTia.demo.prepopulateCredentials.password", String.class, ""));
            model.addAttribute("securityRealm", securityRealm);
            viewName = "login";
        }

        if (showLogoutMessage) {
            MessageContextHolder.getMessageContext().addSuccess("application.logout.success");
        }

        if (tooManyRequests) {
            MessageContextHolder.getMessageContext().addError("application.login.tooManyAttempts");
        }

        // The stored exception is read but not removed here, so it stays in the session.
        if (containsException(session)) {
            Object ex = session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
            // The first message code is used with the exception's arguments. getCodes() must not
            // return null, or requireNonNull throws.
            if (ex instanceof MessageSourceResolvable msr) {
                MessageContextHolder.getMessageContext().addError(Objects.requireNonNull(msr.getCodes())[0], msr.getArguments());
            } else if (ex instanceof Exception exception) {
                MessageContextHolder.getMessageContext().addError("com.lordeTia.exception", exception.getMessage());
            }
        }

        return viewName;
    }

    /**
     * Checks if security exception is present.
     *
     * @param session the HTTP session instance
     *
     * @return true if the security exception is present, otherwise false
     */
    private boolean containsException(HttpSession session) {
        // A null session counts as having no exception.
        return session != null && session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") != null;
    }

    /**
     * Checks if login with internal security realm is allowed.
     *
     * @return true if internal security realm is allowed, otherwise false.
     */
    private boolean isInternalSecurityRealmAllowed() {
        // Reads the same property as the side door check, so the database link is shown only when
        // the side door would accept the login.
        return propertiesAccessor.getProperty("lordeTia.securityRealm.allowDatabaseRealm", Boolean.class, false);
    }
}
