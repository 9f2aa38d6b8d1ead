package com.lordeTia.ws.impl.rest.oauth;

import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.ServiceNowOAuth2Config;

import org.springframework.stereotype.Component;

@Component
public class OAuth2PrincipalProvider {

    private final ServiceNowOAuth2Config serviceNowOAuth2Config;
    private final ServiceNowConfig serviceNowConfig;

    public OAuth2PrincipalProvider(ServiceNowOAuth2Config serviceNowOAuth2Config, ServiceNowConfig serviceNowConfig) {
        this.serviceNowOAuth2Config = serviceNowOAuth2Config;
        this.serviceNowConfig = serviceNowConfig;
    }

    /**
     * In OAuth2 we do not really have a principal but we use Spring's principal value to store the identifying value of the current user.
     */
    public String getPrincipal() {
        // Password flow keys stored clients by user name and client-credentials flow by client id.
        // Any other flow returns an empty string, so all of its requests share one key.
        if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS) {
            return serviceNowConfig.getUserName();
        } else if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.CLIENT_CREDENTIALS) {
            return serviceNowOAuth2Config.getClientId();
        }
        return "";
    }
}
