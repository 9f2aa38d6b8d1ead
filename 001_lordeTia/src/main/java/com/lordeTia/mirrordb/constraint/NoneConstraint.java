/*
 * A no-op constraint strategy registered as the noneConstraint bean, chosen when no constraint
 * should be created.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.service.mirror.db.ConstraintType;

import org.springframework.stereotype.Component;

@Component("noneConstraint")
public class NoneConstraint implements Constraint {
    /**
     * Does nothing with any of its arguments, null ones included.
     */
    @Override
    public void createConstraint(String objectName, String column, UniqueConstraintName uniqueConstraintName) {

    }

    @Override
    public ConstraintType getSupportedType() {
        return ConstraintType.NONE;
    }

    /**
     * Reference comparison works because ConstraintType values are enum constants; null or any
     * other object gives false.
     */
    @Override
    public boolean supports(Object type) {
        return type == getSupportedType();
    }
}
