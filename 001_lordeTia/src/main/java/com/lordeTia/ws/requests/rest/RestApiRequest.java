/*
 * Base for REST requests: it keeps the list of fields to return, a reference-link flag that
 * defaults to true, a view name, and an optional link to an original request that subclasses may
 * consult. The field list is never null: it is either the shared empty list or one built by the
 * setters or by addSysparmFields.
 */
package com.lordeTia.ws.requests.rest;

import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RestApiRequest extends AbstractRequest {

    /**
     * May be immutable (the empty list) or fixed-size (from the varargs setter), so it is never
     * mutated in place.
     */
    private List<String> sysparmFields = Collections.emptyList();
    protected boolean sysparmExcludeReferenceLink = true;
    protected String sysparmView;

    private RestApiRequest originalRequest;

    public RestApiRequest(String requestObjectName) {
        super(requestObjectName);
    }

    public RestApiRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType sncReferenceFieldType) {
        super(requestObjectName, sncObjectNames, sncReferenceFieldType);
    }

    public boolean getSysparmExcludeReferenceLink() {
        return sysparmExcludeReferenceLink;
    }

    public void setSysparmExcludeReferenceLink(boolean sysparmExcludeReferenceLink) {
        this.sysparmExcludeReferenceLink = sysparmExcludeReferenceLink;
    }

    public String getSysparmView() {
        return sysparmView;
    }

    public void setSysparmView(String sysparmView) {
        this.sysparmView = sysparmView;
    }

    public List<String> getSysparmFields() {
        return sysparmFields;
    }

    public void addSysparmFields(Collection<String> sysparmFieldsToAdd) {
        if (sysparmFieldsToAdd == null || sysparmFieldsToAdd.isEmpty()) {
            return;
        }
        // Builds a new list instead of adding in place, because the current list may not accept
        // additions. For example, fields [a] plus [b, c] gives a new list [a, b, c]; duplicates
        // are kept.
        List<String> newSysparmFields = new ArrayList<>(sysparmFields.size() + sysparmFieldsToAdd.size());
        newSysparmFields.addAll(sysparmFields);
        newSysparmFields.addAll(sysparmFieldsToAdd);
        sysparmFields = newSysparmFields;
    }

    public void setSysparmFields(Collection<String> sysparmFields) {
        if (sysparmFields == null || sysparmFields.isEmpty()) {
            this.sysparmFields = Collections.emptyList();
        } else {
            // Copies, so later changes to the caller's collection don't reach the request.
            this.sysparmFields = new ArrayList<>(sysparmFields);
        }
    }

    public void setSysparmFields(String... sysparmFields) {
        if (sysparmFields == null || sysparmFields.length == 0) {
            this.sysparmFields = Collections.emptyList();
        } else {
            // Arrays.asList wraps the caller's array rather than copying it, so later writes to
            // that array show up in the field list, and the list cannot grow.
            this.sysparmFields = Arrays.asList(sysparmFields);
        }
    }

    public RestApiRequest getOriginalRequest() {
        return originalRequest;
    }

    public void setOriginalRequest(RestApiRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

}
