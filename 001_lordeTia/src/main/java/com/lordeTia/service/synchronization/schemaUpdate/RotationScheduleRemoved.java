/*
 * Identifies a rotation schedule that is no longer present by its sys id and the table it covered.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

public class RotationScheduleRemoved {

    private final String scheduleSysId;
    private final String tableName;

    public RotationScheduleRemoved(String scheduleSysId, String tableName) {
        this.scheduleSysId = scheduleSysId;
        this.tableName = tableName;
    }

    public String getScheduleSysId() {
        return scheduleSysId;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        // There is no space before the parenthesis, and a null field prints as "null" through
        // string concatenation.
        return tableName + "(" + scheduleSysId + ")";
    }

}
