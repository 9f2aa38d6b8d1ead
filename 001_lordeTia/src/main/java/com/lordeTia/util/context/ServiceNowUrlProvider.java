/*
 * Builds the ServiceNow instance URL from the serviceNow.host, serviceNow.protocol and
 * serviceNow.port properties, with ServiceNowConnectionInfo.getUrl doing the formatting.
 */
package com.lordeTia.util.context;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.wizard.datatest.ServiceNowConnectionInfo;

import org.springframework.stereotype.Component;

@Component
public class ServiceNowUrlProvider {

    private final PropertiesAccessor propertiesAccessor;

    public ServiceNowUrlProvider(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    public String getValue() {
        ServiceNowConnectionInfo info = new ServiceNowConnectionInfo();
        // Missing host and port become empty strings, and a missing protocol becomes "https". The
        // properties are read again on every call and not cached in this class.
        info.setInstance(propertiesAccessor.getProperty("serviceNow.host", ""));
        info.setProtocol(propertiesAccessor.getProperty("serviceNow.protocol", "https"));
        info.setPort(propertiesAccessor.getProperty("serviceNow.port", ""));

        return info.getUrl();
    }
}
