/*
 * Gives access to the one selected constraint strategy and the shared unique constraint name
 * factory.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintNameFactory;

public interface Constraints {

    Constraint get();

    UniqueConstraintNameFactory nameFactory();
}
