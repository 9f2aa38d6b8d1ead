package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Wraps the injected ObjectMapper and rethrows Jackson failures as LordeTiaException, so callers
 * deal with one unchecked type.
 */
@Component
public class JsonConverter {
    @Autowired
    private ObjectMapper objectMapper;

    public String convertToJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JacksonException e) {
            throw new LordeTiaException(e);
        }
    }

    /**
     * JSON that cannot be read as classType throws LordeTiaException and does not return null.
     */
    public <T> T convertFromJson(Class<T> classType, String json) {
        try {
            return objectMapper.readValue(json, classType);
        } catch (JacksonException e) {
            throw new LordeTiaException(e);
        }
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }
}
