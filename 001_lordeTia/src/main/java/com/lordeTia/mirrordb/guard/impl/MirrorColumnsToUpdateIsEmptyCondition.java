/*
 * Reports safe only for a non-null MirrorColumnsToAddOrUpdate whose toUpdate collection is empty.
 * Null yields false, and any other type throws IllegalArgumentException.
 */
package com.lordeTia.mirrordb.guard.impl;

import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.mirrordb.guard.SafeIfCondition;

public class MirrorColumnsToUpdateIsEmptyCondition implements SafeIfCondition {

    @Override
    public boolean isSafe(Object param) {
        if (param != null && !(param instanceof MirrorColumnsToAddOrUpdate)) {
            throw new IllegalArgumentException("Unexpected data type.");
        }
        return param != null && ((MirrorColumnsToAddOrUpdate) param).toUpdate().isEmpty();
    }
}
