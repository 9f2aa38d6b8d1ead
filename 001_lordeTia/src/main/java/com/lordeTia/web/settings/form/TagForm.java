package com.lordeTia.web.settings.form;

import com.lordeTia.domain.synchronization.TagEntity;

/**
 * A tag as created or edited in the settings: its name and color.
 */
public class TagForm {
    private String name;
    private String color;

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

    /**
     * A new, not yet stored tag with this name and color.
     */
    public TagEntity toTag() {
        TagEntity tag = new TagEntity();
        tag.setName(name);
        tag.setColor(color);
        return tag;
    }
}
