/*
 * Set of strings that adds removal ignoring case and a subtraction that returns a new set.
 */
package com.lordeTia.util.collections;

import java.util.Collection;
import java.util.Set;

public interface StringSet extends Set<String> {

  boolean removeIgnoreCase(String toRemove);

  StringSet subtract(Collection<String> toSubtract);
}
