package com.lordeTia.service.export.dto;

import com.lordeTia.domain.synchronization.TagEntity;

import java.util.Objects;

/**
 * A tag of an exported synchronization. Tags are matched by name on import, so two exported tags
 * with the same name are equal.
 */
public class ExportedTag {

    private String name;
    private String color;

    public static ExportedTag fromTagEntity(TagEntity tag) {
        ExportedTag exportedTag = new ExportedTag();
        exportedTag.setName(tag.getName());
        exportedTag.setColor(tag.getColor());
        return exportedTag;
    }

    public TagEntity toTagEntity() {
        TagEntity tag = new TagEntity();
        tag.setName(name);
        tag.setColor(color);
        return tag;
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
        return o instanceof ExportedTag other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
