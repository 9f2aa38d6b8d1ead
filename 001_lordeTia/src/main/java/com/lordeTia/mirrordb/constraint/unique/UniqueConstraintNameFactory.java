/*
 * Builds unique constraint names from one or two ids with a fixed prefix and suffix, and parses
 * such names back into those ids.
 */
package com.lordeTia.mirrordb.constraint.unique;

import java.util.Optional;

public interface UniqueConstraintNameFactory {

    UniqueConstraintName get(Long uniqueId);

    UniqueConstraintName get(Long uniqueId1, Long uniqueId2);

    Optional<UniqueConstraintName> parse(String name);

    String getPrefix();

    String getSuffix();
}
