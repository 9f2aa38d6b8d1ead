package com.lordeTia.dozer;

import com.lordeTia.domain.synchronization.TagEntity;

import java.beans.PropertyEditorSupport;

import org.springframework.stereotype.Component;

/**
 * A tag's text form is "color:name".
 */
@Component
public class TagEntityPropertyEditor extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        if (getValue() == null) {
            return null;
        }
        TagEntity tagEntity = (TagEntity) getValue();
        return tagEntity.getColor() + ":" + tagEntity.getName();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Splitting on every colon rejects a color or name that contains ':'; for example,
        // "red:a:b" gives three parts. Java drops trailing empty strings, so "red:" gives one part
        // and is rejected too.
        var parts = text.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid format for TagEntity string");
        }

        TagEntity tagEntity = new TagEntity();
        tagEntity.setColor(parts[0]);
        tagEntity.setName(parts[1]);
        setValue(tagEntity);
    }

}
