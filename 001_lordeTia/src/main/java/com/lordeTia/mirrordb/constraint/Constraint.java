/*
 * Strategy contract for putting a constraint on a column of a mirror object. Each implementation
 * names the ConstraintType it handles through getSupportedType.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.service.mirror.db.ConstraintType;
import com.lordeTia.service.strategy.GenericStrategy;

public interface Constraint extends GenericStrategy {

    void createConstraint(String objectName, String column, UniqueConstraintName uniqueConstraintName);

    ConstraintType getSupportedType();
}
