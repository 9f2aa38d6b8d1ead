/*
 * Warns through a dismissible top-bar message when OAuth2 is configured with the resource owner
 * password credentials flow. The message is built once in the constructor with the base URL as its
 * argument. The same instance is placed in the map on every matching call.
 */
package com.lordeTia.web.common;

import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.ServiceNowOAuth2Config;
import com.lordeTia.ws.httpclient.AuthType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class OAuthROPCInterceptor implements MessageShowingInterceptor.Callback {

    private static final String MESSAGE_KEY = "application.serviceNow.doNotUseDeprecatedOAuthROCP";

    private final ServiceNowConfig serviceNowConfig;
    private final ServiceNowOAuth2Config serviceNowOAuth2Config;
    private final StaticMessageInterceptor.TopBarMessage message;


    public OAuthROPCInterceptor(ServiceNowConfig serviceNowConfig, ServiceNowOAuth2Config serviceNowOAuth2Config,
                                BaseUrlProvider baseUrlProvider) {
        this.serviceNowConfig = serviceNowConfig;
        this.serviceNowOAuth2Config = serviceNowOAuth2Config;

        this.message = new StaticMessageInterceptor.TopBarMessage(MESSAGE_KEY, baseUrlProvider.getValue());
        this.message.setDismissAllowed(true);
    }


    @Override
    public void beforeProcessed(HttpServletRequest request, Map<String, StaticMessageInterceptor.TopBarMessage> messages) {
        // Both settings are read on each call rather than being cached in this class.
        if ((this.serviceNowConfig.getAuthType() == AuthType.OAUTH2) &&
                ( this.serviceNowOAuth2Config.getFlow() == OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS )) {
            // The message key also serves as the map key, so the entry is overwritten rather than
            // duplicated.
            messages.put(MESSAGE_KEY, this.message);
        }
    }
}
