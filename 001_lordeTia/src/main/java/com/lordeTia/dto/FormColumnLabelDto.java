package com.lordeTia.dto;

/**
 * DTO that contains information about column label
 */
public record FormColumnLabelDto(String columnName, String label) {
}
