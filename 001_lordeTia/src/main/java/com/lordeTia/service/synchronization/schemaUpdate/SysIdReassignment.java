/*
 * Immutable triple of a column name and its old and new sys_id. Spring Assert throws
 * IllegalArgumentException if any of the three is null.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import org.springframework.util.Assert;

public record SysIdReassignment(String name, String oldSysId, String newSysId)
{
    public SysIdReassignment {
        Assert.notNull(name, "Name must not be null");
        Assert.notNull(oldSysId, "OldSysId must not be null");
        Assert.notNull(newSysId, "NewSysId must not be null");
    }
}
