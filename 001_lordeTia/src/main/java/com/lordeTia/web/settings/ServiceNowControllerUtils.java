/*
 * Shared helpers for GenericServiceNowForm pages: prepareModel adds the option lists and
 * field-state attributes the view reads, and beforeSaveSanitization normalizes a form before it is
 * stored.
 */
package com.lordeTia.web.settings;

import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.GenericServiceNowForm;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.ServiceNowInstance;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import java.util.Collections;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

@Component
public class ServiceNowControllerUtils {

    public void prepareModel(GenericServiceNowForm form, Model model) {
        if (form.getApiType() == null) {
            form.setApiType(ApiType.REST); //In case property is initially not yet defined
        }
        // REST or Performance API offers every auth type; any other API type offers only BASIC.
        boolean usesRestOrPerformanceApi = ApiType.isRestOrPerformance(form.getApiType());
        model.addAttribute("apiTypes", ApiType.values());
        model.addAttribute("authTypes", usesRestOrPerformanceApi ? AuthType.values() : Collections.singletonList(AuthType.BASIC));
        model.addAttribute("flows", OAuth2Flow.values());
        model.addAttribute("enabledDisabledOptions", EnabledDisabledEnum.values());
        String proxyFieldsState = form.isProxyEnabled() ? "enabled" : "disabled";
        // Adds proxyHostState, proxyPortState, proxyUsernameState and proxyPasswordState, all with
        // the same value.
        Stream.of("proxyHost", "proxyPort", "proxyUsername", "proxyPassword").forEach(it ->
                model.addAttribute(it + "State", proxyFieldsState));
        // "enabled" only when the API type allows OAuth2 and OAUTH2 is selected; otherwise
        // "removed".
        model.addAttribute("oauth2FieldsState",
                usesRestOrPerformanceApi && form.getAuthType() == AuthType.OAUTH2 ? "enabled" : "removed");
    }

    public void beforeSaveSanitization(GenericServiceNowForm form) {
        sanitizeInstanceHost(form);
        sanitizeProxy(form);
    }

    private void sanitizeInstanceHost(GenericServiceNowForm form) {
        form.setInstance(ServiceNowInstance.sanitizeInstanceName(form.getInstance()));
    }

    private void sanitizeProxy(GenericServiceNowForm form) {
        // With proxy disabled the proxy fields are cleared, so values left in them are not stored.
        if (!form.isProxyEnabled()) {
            form.clearProxy();
        }
    }
}
