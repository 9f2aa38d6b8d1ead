/*
 * Indexes object identifiers by their parent sys_id and walks that index to collect every
 * identifier below a given sys_id. fromObjectIdentifierList builds the index once.
 * filterDescendantsOfTable then recurses through it, and all Multimap calls go to the same backing
 * HashMultimap.
 */
package com.lordeTia.ws;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.lordeTia.dto.snc.ObjectIdentifier;
import com.lordeTia.dto.snc.ObjectIdentifierList;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Descendants extends ForwardingMultimap<String, ObjectIdentifier> {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected Multimap<String, ObjectIdentifier> delegate() {
    return descendants;
  }

  /**
   * As a HashMultimap, it stores a parent-identifier pair added twice only once.
   */
  private final Multimap<String, ObjectIdentifier> descendants = HashMultimap.create();

  public static Descendants fromObjectIdentifierList(ObjectIdentifierList objectIdentifiers) {
    Descendants descendants = new Descendants();

    for (ObjectIdentifier identifier : objectIdentifiers) {
      descendants.descendants.put(identifier.getParentSysId(), identifier);
    }

    return descendants;
  }

  public Collection<ObjectIdentifier> filterDescendantsOfTable(String tableSysId) {
    Collection<ObjectIdentifier> descendants = new HashSet<>();

    logger.debug("Filtering immediate children of tableSysId {}", tableSysId);

    // A null sys_id yields an empty set, and so does an id with no children, because get returns
    // an empty collection.
    if (tableSysId == null) {
      return descendants;
    }

    Collection<ObjectIdentifier> children = get(tableSysId);

    if (!children.isEmpty()) {
      for (ObjectIdentifier child : children) {
        descendants.add(child);
        // Each child is added and then its own subtree, so for A→B→C, filtering A returns B and C.
        descendants.addAll(filterDescendantsOfTable(child.getSysId()));
      }
    }

    return descendants;
  }
}
