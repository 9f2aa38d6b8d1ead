/*
 * Parses yyyy-MM-dd strings into LocalDate values, so "2024-03-15" becomes 2024-03-15; null or
 * empty input gives null.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value;

import com.lordeTia.service.LordeTiaException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Component;

/**
 * Converts string value to {@link LocalDate}.
 *
 * <p>Type: string (as a date value yyyy-MM-dd)
 *
 */
@Component
public class StringToLocalDateConverter implements ValueConverter<LocalDate> {

    // Date pattern
    private final DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public LocalDate convertValue(String value) {
        if (value == null || "".equals(value))
            return null;

        try {
            return LocalDate.parse(value, this.pattern);
        } catch (DateTimeParseException e) {
            // Parse failures surface as a LordeTiaException with the rejected input in its
            // message. A value such as "15/03/2024" or "2024-3-15" lands here because the pattern
            // needs the year first and a two-digit month and day.
            throw new LordeTiaException("Invalid date: " + value + ". Failed to convert it to LocalDate object.");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
