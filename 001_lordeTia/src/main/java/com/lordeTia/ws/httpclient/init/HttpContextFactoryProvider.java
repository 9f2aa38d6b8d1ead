package com.lordeTia.ws.httpclient.init;

import com.lordeTia.ws.httpclient.HttpContextFactory;

import org.apache.http.client.CredentialsProvider;

/**
 * Supplies HTTP context factories bound to a given credentials provider.
 */
public interface HttpContextFactoryProvider {

    /**
     * @return creates a new instance with defined credentials and cookie store.
     */
    HttpContextFactory getInstance(CredentialsProvider credentialsProvider);
}
