package com.lordeTia.dto;

import com.lordeTia.domain.synchronization.TagEntity;

import java.util.Objects;

/**
 * A synchronization tag (name and colour) as the REST API and the synchronization list carry it.
 * Tags are identified by name, like TagEntity.
 */
public class TagDto {

    private String name;
    private String color;

    public TagDto() {
    }

    public TagDto(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public static TagDto fromTagEntity(TagEntity entity) {
        return new TagDto(entity.getName(), entity.getColor());
    }

    /**
     * A detached entity carrying the name and colour; TagService.getOrCreateTags swaps it for the
     * stored tag of that name.
     */
    public TagEntity toTagEntity() {
        TagEntity entity = new TagEntity();
        entity.setName(name);
        entity.setColor(color);
        return entity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TagDto other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
