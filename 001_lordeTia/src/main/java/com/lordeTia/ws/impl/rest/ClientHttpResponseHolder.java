package com.lordeTia.ws.impl.rest;

import org.springframework.http.client.ClientHttpResponse;

/**
 * Thread local that stores the underlying response object
 */
public class ClientHttpResponseHolder {

    /**
     * The actual holder. Contains a thread local map
     */
    private static final ThreadLocal<ClientHttpResponse> holder = new ThreadLocal<>();

    /**
     * Thread local setter
     */
    public static void set(ClientHttpResponse clientHttpResponse) {
        // The value is per thread. It stays until clear() is called, so a reused thread still sees
        // the last response it stored.
        holder.set(clientHttpResponse);
    }

    /**
     * Thread local getter
     *
     * @return underlying rest response
     */
    public static ClientHttpResponse get() {
        return holder.get();
    }

    /**
     * Thread local cleaner
     */
    public static void clear() {
        // remove() drops this thread's entry rather than storing null.
        holder.remove();
    }

}
