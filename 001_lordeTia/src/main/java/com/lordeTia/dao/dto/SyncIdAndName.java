/*
 * Record pairing a sync id and a name, with getter-style accessors added.
 */
package com.lordeTia.dao.dto;

public record SyncIdAndName(Long id, String name) {
  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
