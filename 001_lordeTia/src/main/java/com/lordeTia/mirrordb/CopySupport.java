/*
 * Describes a target's copy-into capabilities; copyIntoStrategyIs is false when no strategy is
 * set, and otherwise compares by identity.
 */
package com.lordeTia.mirrordb;

import java.util.Optional;

public record CopySupport(Optional<CopyStrategy> copyIntoStrategy, boolean supportsMultipleFiles, boolean filesMustExist, boolean supportsWildcards) {

    public boolean copyIntoStrategyIs(CopyStrategy copyStrategy) {
        return copyIntoStrategy.isPresent() && copyIntoStrategy.get() == copyStrategy;
    }
}
