/*
 * Names an API flavour and reports which built-in features it supports.
 */
package com.lordeTia.ws;

public interface ServiceNowApi {

    String getName();

    boolean hasBuiltInAggregate();

    boolean hasBuiltInAttachmentApi();

}
