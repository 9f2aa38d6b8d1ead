/*
 * Immutable holder that pairs the constraint strategy chosen at startup by ConstraintsInitializer
 * with the unique constraint name factory.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintNameFactory;

public class ConstraintsImpl implements Constraints {

    private final Constraint defaultConstraint;
    private final UniqueConstraintNameFactory  uniqueConstraintNameFactory;

    public ConstraintsImpl(Constraint defaultConstraint, UniqueConstraintNameFactory uniqueConstraintNameFactory) {
        this.defaultConstraint = defaultConstraint;
        this.uniqueConstraintNameFactory = uniqueConstraintNameFactory;
    }

    @Override
    public Constraint get() {
        // Every call returns the single strategy fixed at construction; no lookup by type through
        // supports takes place.
        return defaultConstraint;
    }

    @Override
    public UniqueConstraintNameFactory nameFactory() {
        return uniqueConstraintNameFactory;
    }
}
