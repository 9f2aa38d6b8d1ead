/*
 * Immutable holder for one journal entry: element, text, author and creation time. It is built
 * from untyped values, each turned into a String.
 */
package com.lordeTia.dto;

import java.util.Date;
import java.util.Objects;

/**
 * One sys_journal_field entry (work note or comment) of a record: element, text, author and time.
 */
public class JournalFieldDto {

    private final String element;
    private final String value;
    private final String createdBy;
    private final Date createdOn;

    public JournalFieldDto(Object element, Object value, Object createdBy, Date createdOn) {
        // Objects.toString(x, null) keeps a missing value as null instead of the text "null"; any
        // other value goes through its toString.
        this.element = Objects.toString(element, null);
        this.value = Objects.toString(value, null);
        this.createdBy = Objects.toString(createdBy, null);
        this.createdOn = createdOn;
    }

    public String getElement() {
        return element;
    }

    public String getValue() {
        return value;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }
}
