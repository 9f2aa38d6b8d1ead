/*
 * LinkedList version of the string list, with the same subtraction, comma-joined text and prefix
 * stripping.
 */
package com.lordeTia.util.collections;

import java.util.Collection;
import java.util.LinkedList;

public class LinkedListStringStringList extends LinkedList<String> implements StringList {

  public LinkedListStringStringList() {
    super();
  }

  public LinkedListStringStringList(Collection<? extends String> c) {
    super(c);
  }

  @Override
  public LinkedListStringStringList subtract(Collection<String> toSubtract) {
    return new LinkedListStringStringList(org.apache.commons.collections.CollectionUtils.subtract(this, toSubtract));
  }

  @Override
  public String toCsv() {
    return String.join(", ", this);
  }

  @Override
  public StringList getWithoutPrefix(String prefix) {
    // The stripped copy is backed by an ArrayList, not a linked list. The prefix is used as a
    // regular expression, and its first match is removed.
    StringList withoutPrefix = new ArrayListStringStringList();
    for (String str : this) {
      withoutPrefix.add(str.replaceFirst(prefix, ""));
    }
    return withoutPrefix;
  }
}
