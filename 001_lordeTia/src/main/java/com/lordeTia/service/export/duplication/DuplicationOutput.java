/*
 * Carries the free names chosen by resolveDuplicateNames: the synchronization name and the mirror
 * table name, which is null when the input had none. Both stay as given unless a setter replaces
 * them.
 */
package com.lordeTia.service.export.duplication;

public class DuplicationOutput {

    private String newSyncName;

    private String newMirrorTableName;

    public DuplicationOutput(String newSyncName, String newMirrorTableName) {
        this.newSyncName = newSyncName;
        this.newMirrorTableName = newMirrorTableName;
    }

    public String getNewSyncName() {
        return newSyncName;
    }

    public void setNewSyncName(String newSyncName) {
        this.newSyncName = newSyncName;
    }

    public String getNewMirrorTableName() {
        return newMirrorTableName;
    }

    public void setNewMirrorTableName(String newMirrorTableName) {
        this.newMirrorTableName = newMirrorTableName;
    }

}
