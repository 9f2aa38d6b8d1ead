/*
 * Strategy contract mapping each name in a list to its restricted form, given existingNames and
 * mirrorDbId.
 */
package com.lordeTia.service.mirror.namingRestrictions;

import com.lordeTia.service.strategy.GenericStrategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LordeTiaColumnNameRestrictor extends GenericStrategy {

    Map<String, String> restrict(List<String> namesToRestrict, Set<String> existingNames, Long mirrorDbId);
}
