/*
 * Plain data holder for one cluster node row: entity id, node id, node type, a started flag and
 * the last check-in time.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.domain.cluster.ClusterNodeType;

import java.util.Date;

public class ClusterNodeForm {

  private Long entityId;
  private String nodeId;
  private ClusterNodeType type;
  private boolean isStarted;
  private Date lastCheckIn;

  public ClusterNodeForm() {
  }

  public ClusterNodeForm(Long entityId, String nodeId, ClusterNodeType type, boolean isStarted, Date lastCheckIn) {
    this.entityId = entityId;
    this.nodeId = nodeId;
    this.type = type;
    this.isStarted = isStarted;
    this.lastCheckIn = lastCheckIn;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public ClusterNodeType getType() {
    return type;
  }

  public void setType(ClusterNodeType type) {
    this.type = type;
  }

  /**
   * The isStarted field is exposed through isStarted and setStarted, so the bean property name is
   * started.
   */
  public boolean isStarted() {
    return isStarted;
  }

  public void setStarted(boolean started) {
    isStarted = started;
  }

  public Long getEntityId() {
    return entityId;
  }

  public void setEntityId(Long entityId) {
    this.entityId = entityId;
  }

  /**
   * Returns the stored Date instance itself. Because java.util.Date is mutable, changes made to it
   * by a caller alter this form's value.
   */
  public Date getLastCheckIn() {
    return lastCheckIn;
  }

  public void setLastCheckIn(Date lastCheckIn) {
    this.lastCheckIn = lastCheckIn;
  }
}
