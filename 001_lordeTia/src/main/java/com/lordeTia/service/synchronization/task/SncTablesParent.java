/*
 * Returns the name list a Table keeps for itself and its parents, but first checks that a table
 * and a name are given and that they refer to the same table.
 */
package com.lordeTia.service.synchronization.task;

import com.lordeTia.dto.snc.Table;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Strategy that will fetch a parent of a {@link Table}
 */
@Service
public class SncTablesParent implements SncObjectParent<Table> {

    @Override
    public List<String> getTableNamesIncludingParents(Table sncObject, String objectName) {
        Assert.notNull(sncObject, "Table must be specified.");
        Assert.notNull(objectName, "Name of the table must be specified.");
        // The comparison ignores case, so the name "Incident" passes for a table named "incident".
        // A null argument or a mismatch makes Assert throw IllegalArgumentException.
        Assert.isTrue(objectName.equalsIgnoreCase(sncObject.getName()), "Name of the table does not match.");
        return sncObject.getNamesIncludingParents();
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof Table;
    }
}
