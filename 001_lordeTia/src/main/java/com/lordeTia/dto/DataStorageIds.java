/*
 * Immutable group of an id with its resume and activity ids; the fields are package-private and
 * final, so they can be read directly within com.lordeTia.dto.
 */
package com.lordeTia.dto;

public class DataStorageIds {
    final Long id;
    final Long resumeId;
    final Long activityId;

    public DataStorageIds(Long id, Long resumeId, Long activityId) {
        this.id = id;
        this.resumeId = resumeId;
        this.activityId = activityId;
    }

    public Long getId() {
        return id;
    }

    public Long getResumeId() {
        return resumeId;
    }

    public Long getActivityId() {
        return activityId;
    }
}
