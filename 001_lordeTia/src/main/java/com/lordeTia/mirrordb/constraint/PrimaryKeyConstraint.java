/*
 * A constraint strategy that makes the given column the primary key of the mirror object. It does
 * this by delegating to the field-injected MirrorDatabaseService.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.service.mirror.db.ConstraintType;

import org.springframework.beans.factory.annotation.Autowired;

public class PrimaryKeyConstraint implements Constraint {

    @Autowired
    private MirrorDatabaseService mirrorDatabaseService;

    /**
     * The unique constraint name is ignored, since only the object and column reach
     * createPrimaryKey.
     */
    @Override
    public void createConstraint(String objectName, String column, UniqueConstraintName uniqueConstraintName) {
        mirrorDatabaseService.createPrimaryKey(objectName, column);
    }

    @Override
    public ConstraintType getSupportedType() {
        return ConstraintType.PRIMARY_KEY;
    }

    /**
     * True only for the PRIMARY_KEY constant, compared by reference; null or other types give
     * false.
     */
    @Override
    public boolean supports(Object type) {
        return type == getSupportedType();
    }
}
