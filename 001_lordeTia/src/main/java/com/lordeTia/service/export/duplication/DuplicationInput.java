/*
 * Holds one object to export: its sncObjectName, the wanted synchronization and mirror table names
 * and the target mirror database, which the resolver and the check result read.
 */
package com.lordeTia.service.export.duplication;

import com.lordeTia.mirrordb.config.MirrorDbInfo;

public class DuplicationInput {

    /**
     * Set only through the constructor, and toMap and hasDuplicates key on it.
     */
    private String sncObjectName;

    private String syncName;

    /**
     * Null means the synchronization has no mirror table, and resolveDuplicateNames then returns
     * no table name.
     */
    private String mirrorTableName;

    private MirrorDbInfo mirrorDbInfo;

    public DuplicationInput() {
        // no args
    }

    public DuplicationInput(String sncObjectName, String syncName, String mirrorTableName, MirrorDbInfo mirrorDbInfo) {
        this.sncObjectName = sncObjectName;
        this.syncName = syncName;
        this.mirrorTableName = mirrorTableName;
        this.mirrorDbInfo = mirrorDbInfo;
    }

    public String getSncObjectName() {
        return sncObjectName;
    }

    public String getSyncName() {
        return syncName;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public String getMirrorTableName() {
        return mirrorTableName;
    }

    public void setMirrorTableName(String mirrorTableName) {
        this.mirrorTableName = mirrorTableName;
    }

    public MirrorDbInfo getMirrorDbInfo() {
        return mirrorDbInfo;
    }

    public void setMirrorDbInfo(MirrorDbInfo mirrorDbInfo) {
        this.mirrorDbInfo = mirrorDbInfo;
    }
}
