/*
 * Holds a mirror endpoint's id, name and endpoint type for the API. It is filled either from the
 * stored entity in one step, or field by field through the no-argument constructor and the
 * setters.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.database.MirrorDbEntity;

/**
 * A mirror endpoint (database or file system) as listed by the API.
 */
public class MirrorDbDto {
    private Long id;
    private String name;
    private EndpointType type;

    public MirrorDbDto() {}

    /**
     * Copies the three references once, so later reassignments on the entity do not reach this
     * object.
     */
    public MirrorDbDto(MirrorDbEntity entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.type = entity.getType();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EndpointType getType() {
        return type;
    }

    public void setType(EndpointType type) {
        this.type = type;
    }
}
