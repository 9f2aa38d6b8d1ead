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
        // Splitting at the first colon only keeps a name that contains ':' whole; for example,
        // "red:a:b" gives color "red" and name "a:b". A positive limit keeps trailing empty
        // strings, so "red:" gives an empty name.
        var parts = text.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid format for TagEntity string");
        }

        TagEntity tagEntity = new TagEntity();
        tagEntity.setColor(parts[0]);
        tagEntity.setName(parts[1]);
        setValue(tagEntity);
    }

}
