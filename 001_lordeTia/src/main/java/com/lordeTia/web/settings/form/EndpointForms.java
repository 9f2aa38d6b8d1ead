/*
 * Holds a list of endpoint forms. The default constructor starts with an empty list, while the
 * other constructor and the setter store the given list itself, null included.
 */
package com.lordeTia.web.settings.form;

import java.util.ArrayList;
import java.util.List;

public class EndpointForms {

  private List<EndpointForm> endpointFormList;

  public EndpointForms() {
    this.endpointFormList = new ArrayList<>();
  }

  public EndpointForms(List<EndpointForm> endpointFormList) {
    this.endpointFormList = endpointFormList;
  }

  public List<EndpointForm> getEndpointFormList() {
    return endpointFormList;
  }
  public void setEndpointFormList(List<EndpointForm> endpointFormList) {
    this.endpointFormList = endpointFormList;
  }

}
