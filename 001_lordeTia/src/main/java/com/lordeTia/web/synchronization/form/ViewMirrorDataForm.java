package com.lordeTia.web.synchronization.form;

/**
 * The synchronization (and shard) whose mirrored data the data viewer shows; both are null until
 * set.
 */
public class ViewMirrorDataForm {
    private Long selectedSyncId;
    private String shard;

    public Long getSelectedSyncId() {
        return selectedSyncId;
    }

    public void setSelectedSyncId(Long selectedSyncId) {
        this.selectedSyncId = selectedSyncId;
    }

    public String getShard() {
        return shard;
    }

    public void setShard(String shard) {
        this.shard = shard;
    }
}
