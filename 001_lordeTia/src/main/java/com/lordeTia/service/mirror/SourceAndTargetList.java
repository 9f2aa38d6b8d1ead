/*
 * A list of SourceAndTarget entries with two queries over their migrations.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.Sets;
import com.lordeTia.service.mirror.migration.Migration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

public class SourceAndTargetList extends ArrayList<SourceAndTarget> {

  public SourceAndTargetList(int initialCapacity) {
    super(initialCapacity);
  }

  public SourceAndTargetList(Collection<? extends SourceAndTarget> c) {
    super(c);
  }

  /**
   * Collects distinct target names; true only when exactly one exists, so an empty list gives
   * false.
   */
  public boolean allSourcesHaveSingleCommonTarget() {
    HashSet<String> targetNames = Sets.newHashSetWithExpectedSize(size());
    for (SourceAndTarget sourceAndTarget : this) {
      targetNames.add(sourceAndTarget.getMigration().getTargetName());
    }
    return targetNames.size() == 1;
  }

  /**
   * Linear scan returning the first entry whose migration is equal by Objects.equals, or null when
   * none matches.
   */
  public SourceAndTarget findByMigration(Migration migration) {
    for (SourceAndTarget sourceAndTarget : this) {
      if (Objects.equals(sourceAndTarget.getMigration(), migration)) {
        return sourceAndTarget;
      }
    }
    return null;
  }
}
