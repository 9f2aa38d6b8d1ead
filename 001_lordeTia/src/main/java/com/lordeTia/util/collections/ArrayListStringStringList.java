/*
 * String list backed by ArrayList that can subtract another collection, join itself as
 * comma-separated text, and strip a prefix from each element into a new list.
 */
package com.lordeTia.util.collections;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayListStringStringList extends ArrayList<String> implements StringList {

  public ArrayListStringStringList() {
    super();
  }

  public ArrayListStringStringList(int initialCapacity) {
    super(initialCapacity);
  }

  public ArrayListStringStringList(Collection<? extends String> c) {
    super(c);
  }

  @Override
  public ArrayListStringStringList subtract(Collection<String> toSubtract) {
    // Commons subtraction removes one occurrence for each element of toSubtract, so [a, a, b]
    // minus [a] leaves [a, b].
    return new ArrayListStringStringList(org.apache.commons.collections.CollectionUtils.subtract(this, toSubtract));
  }

  @Override
  public String toCsv() {
    return String.join(", ", this);
  }

  @Override
  public StringList getWithoutPrefix(String prefix) {
    StringList withoutPrefix = new ArrayListStringStringList(this.size());
    for (String str : this) {
      // The prefix is read as a regular expression, and its first match is removed wherever it
      // appears in the string.
      withoutPrefix.add(str.replaceFirst(prefix, ""));
    }
    return withoutPrefix;
  }

}
