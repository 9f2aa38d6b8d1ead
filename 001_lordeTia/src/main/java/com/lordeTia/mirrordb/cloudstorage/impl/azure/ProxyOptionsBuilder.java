/*
 * Converts the application's proxy settings into Azure SDK HTTP proxy options. A disabled proxy
 * gives an empty result. An enabled proxy must have a port. Credentials are attached only when the
 * proxy is not anonymous, with null user or password replaced by non-null strings.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.http.ProxyOptions;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.StringUtilsExtension;

import java.net.InetSocketAddress;
import java.util.Optional;

public class ProxyOptionsBuilder {

    public static Optional<ProxyOptions> createProxyOptions(Proxy proxy){
        if(!proxy.isEnabled()){
            return Optional.empty();
        }
        
        // Checked before building the address, because unboxing a null port would otherwise fail
        // with a NullPointerException.
        if(proxy.getPort() == null){
            throw new LordeTiaException("Cannot build a proxy - no port found.");
        }
        
        // Always HTTP type; the host is passed as given, and InetSocketAddress tries to resolve it
        // when it is created.
        ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
            new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        
        if(!proxy.isAnonymous()){
            proxyOptions.setCredentials(StringUtilsExtension.getNonNullString(proxy.getUser()),
                StringUtilsExtension.getNonNullString(proxy.getPassword()));
        }

        return Optional.of(proxyOptions);
    }
}
