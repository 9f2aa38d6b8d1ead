/*
 * Raised for a disabled aggregate plugin; the availability tester turns it into false.
 */
package com.lordeTia.ws;

public class SncAggregatePluginDisabledException extends SncWebServiceException {

    public SncAggregatePluginDisabledException(String message, Throwable cause) {
        super(message, cause);
    }

}
