/*
 * List of strings with extra operations to subtract another collection, join itself as
 * comma-separated text, and strip a prefix from each element.
 */
package com.lordeTia.util.collections;

import java.util.Collection;
import java.util.List;

public interface StringList extends List<String> {

  StringList subtract(Collection<String> toSubtract);

  String toCsv();

  StringList getWithoutPrefix(String prefix);
}
