/*
 * String set that keeps insertion order and can remove values ignoring case or subtract another
 * collection into a new set.
 */
package com.lordeTia.util.collections;

import java.util.Collection;
import java.util.LinkedHashSet;

public class LinkedStringSet extends LinkedHashSet<String> implements StringSet {

  public LinkedStringSet() {
    super();
  }

  public LinkedStringSet(Collection<? extends String> c) {
    super(c);
  }

  @Override
  public boolean removeIgnoreCase(String toRemove) {
    // Removes every element that matches ignoring case, such as "Abc" and "ABC" for "abc". Null
    // matches only null, and the result is true if anything was removed.
    return removeIf(it -> (it == null && toRemove == null) || (it != null && it.equalsIgnoreCase(toRemove)));
  }

  @Override
  public StringSet subtract(Collection<String> toSubtract) {
    return new LinkedStringSet(org.apache.commons.collections.CollectionUtils.subtract(this, toSubtract));
  }
}
