/*
 * A constraint strategy that adds a unique constraint on a mirror object's column through the
 * field-injected MirrorDatabaseService. It passes along the caller's constraint name.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.service.mirror.db.ConstraintType;

import org.springframework.beans.factory.annotation.Autowired;

public class UniqueIndexConstraint implements Constraint {

    @Autowired
    private MirrorDatabaseService mirrorDatabaseService;

    /**
     * The name is forwarded unchanged. Only names in the factory's prefix, ids, suffix format can
     * later be read back by UniqueConstraintNameFactory.parse.
     */
    @Override
    public void createConstraint(String objectName, String column, UniqueConstraintName uniqueConstraintName) {
        mirrorDatabaseService.createUniqueConstraint(objectName, column, uniqueConstraintName);
    }

    @Override
    public ConstraintType getSupportedType() {
        return ConstraintType.UNIQUE_INDEX;
    }

    /**
     * True only for the UNIQUE_INDEX constant, compared by reference; null or any other object
     * gives false.
     */
    @Override
    public boolean supports(Object type) {
        return type == getSupportedType();
    }
}
