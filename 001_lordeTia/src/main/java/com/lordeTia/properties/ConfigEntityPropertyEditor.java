/*
 * Parses a definition of the form key = value #comment into a ConfigEntity marked as a default,
 * and stores it as the editor's value.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;

import java.beans.PropertyEditorSupport;

import org.springframework.util.Assert;

public class ConfigEntityPropertyEditor extends PropertyEditorSupport {

    private static final String KEY_VALUE_DELIMITER = "=";
    private static final String COMMENT_DELIMITER = " #";

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        Assert.notNull(text, "Config definition must not be empty");

        // Limit 2 splits only at the first '=', so values may contain '='. For example, 'a=b=c #x'
        // gives key 'a' and the rest 'b=c #x'.
        String[] chunks = text.split(KEY_VALUE_DELIMITER, 2);

        if (chunks.length != 2) {
            throw new IllegalArgumentException("Could not parse property definition ('" + text
                    + "') because it does not contain '" + KEY_VALUE_DELIMITER + "' sign.");
        }

        String key = chunks[0].strip();

        // The comment starts at the first space followed by '#'. A '#' with no space before it
        // stays in the value, so 'b=c #x' gives value 'b=c' and comment 'x'.
        chunks = chunks[1].split(COMMENT_DELIMITER, 2);
        String value = chunks[0].strip();
        // With no comment the comment is the empty string, not null.
        String comment = chunks.length == 2 ? chunks[1].strip() : "";

        ConfigEntity configEntity = createConfigEntity(key, value, comment);

        setValue(configEntity);
    }

    private ConfigEntity createConfigEntity(String key, String value, String comment) {
        ConfigEntity configEntity = new ConfigEntity();
        configEntity.setKey(key);
        configEntity.setValue(value);
        configEntity.setComment(comment);
        configEntity.setDefaultValue(true);
        return configEntity;
    }
}
