package com.lordeTia.dao.dto;

/**
 * Value object which holds two values: the name of a mirror table and the id of the sync that holds this table.
 */
public class MirrorTableNameAndSyncId {

  private final Long syncId;

  private final String name;

  /**
   * Takes name before syncId, the reverse of the field order.
   */
  public MirrorTableNameAndSyncId( String name, Long syncId ) {
    this.syncId = syncId;
    this.name = name;
  }

  public Long getSyncId() {
    return syncId;
  }

  public String getName() {
    return name;
  }
}
