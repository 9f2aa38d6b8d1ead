/*
 * Reports a delete configuration as safe only when it is non-null and forbids deletes. Null yields
 * false, and any other type throws IllegalArgumentException.
 */
package com.lordeTia.mirrordb.guard.impl;

import com.lordeTia.mirrordb.guard.SafeIfCondition;
import com.lordeTia.service.mirror.db.DeleteConfig;

public class DeleteConfigIsNoneCondition implements SafeIfCondition {

    @Override
    public boolean isSafe(Object param) {
        if (param != null && !(param instanceof DeleteConfig)) {
            throw new IllegalArgumentException("Unexpected data type.");
        }
        return param != null && !((DeleteConfig) param).isDeletePermitted();
    }
}
