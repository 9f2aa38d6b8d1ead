/*
 * Mutable holder of a list of endpoint forms, used to bind several endpoints at once.
 */
package com.lordeTia.web.wizard.form;

import java.util.ArrayList;
import java.util.List;

public class EndpointForms {

    private List<EndpointForm> endpointFormList;

    public EndpointForms() {
        endpointFormList = new ArrayList<>();
    }

    public EndpointForms(List<EndpointForm> endpointFormList){
        // This constructor copies its argument, so later changes to the caller's list do not reach
        // this object.
        this.endpointFormList = new ArrayList<>(endpointFormList);
    }

    public List<EndpointForm> getEndpointFormList() {
        return endpointFormList;
    }

    public void setEndpointFormList(List<EndpointForm> endpointFormList) {
        // The setter stores the given list as is, without the copy the constructor makes.
        this.endpointFormList = endpointFormList;
    }

}
