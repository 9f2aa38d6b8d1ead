package com.lordeTia.domain;

import jakarta.persistence.MappedSuperclass;

/**
 * JPA base of the project's entities. Each entity declares its own @Id field and getter (many
 * through Lombok); the framework-facing id is that id.
 */
@MappedSuperclass
public abstract class CommonEntity extends com.aspectworks.awf.domain.CommonEntity {

    public abstract Long getId();

    @Override
    public Long getEntityId() {
        return getId();
    }
}
