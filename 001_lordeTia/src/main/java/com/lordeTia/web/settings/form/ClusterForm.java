/*
 * Holds the list of cluster node rows for a settings form.
 */
package com.lordeTia.web.settings.form;

import java.util.ArrayList;
import java.util.List;

public class ClusterForm {

  private List<ClusterNodeForm> nodes;

  public ClusterForm() {
    nodes = new ArrayList<>();
  }

  /**
   * Keeps the caller's list itself rather than a copy, so changes made through either reference
   * are shared; null is stored as given.
   */
  public ClusterForm(List<ClusterNodeForm> nodes) {
    this.nodes = nodes;
  }

  public List<ClusterNodeForm> getNodes() {
    return nodes;
  }

  public void setNodes(List<ClusterNodeForm> nodes) {
    this.nodes = nodes;
  }
}
