/*
 * Supplies ServiceNow connection settings: credentials, API type, user agent header and
 * authentication type.
 */
package com.lordeTia.ws;

import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.httpclient.UserAgentHeader;
import com.lordeTia.ws.impl.ApiType;

public interface ServiceNowConfig {

    String getUserName();
    String getPassword();
    ApiType getApi();
    UserAgentHeader getUserAgentHeader();

    AuthType getAuthType();
}
