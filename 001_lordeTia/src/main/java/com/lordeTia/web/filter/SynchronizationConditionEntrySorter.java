/*
 * Orders condition entries for display. Four fixed entries come first, in their fixed order, and
 * only when present; all others follow, sorted by display value without regard to case.
 */
package com.lordeTia.web.filter;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.filter.ConditionEntry;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConditionEntrySorter {

  /**
   * A pinned entry appears at most once in the result, even when the input repeats it, because
   * this list drives the first part.
   */
  private static final List<ConditionEntry> PINNED_ENTRIES = List.of(ConditionEntry.SYNCHRONIZATION_NAME, ConditionEntry.STATUS, ConditionEntry.SYNCHRONIZATION_TYPE, ConditionEntry.WORKFLOW);

  public ImmutableList<ConditionEntry> sort(Collection<ConditionEntry> entries) {
    Stream<ConditionEntry> pinned = PINNED_ENTRIES.stream()
        .filter(entries::contains);

    // Repeated non-pinned entries are kept. For example, entries with the names "beta" and "Alpha"
    // come out as "Alpha", "beta".
    Stream<ConditionEntry> others = entries.stream()
        .filter(entry -> !PINNED_ENTRIES.contains(entry))
        .sorted(Comparator.comparing(ConditionEntry::getDisplayValue, String.CASE_INSENSITIVE_ORDER));

    return Stream.concat(pinned, others)
        .collect(ImmutableList.toImmutableList());
  }
}
