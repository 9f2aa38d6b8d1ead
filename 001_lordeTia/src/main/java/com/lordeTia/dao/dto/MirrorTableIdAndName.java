package com.lordeTia.dao.dto;

/**
 * Value object which only holds two values of a mirror table: its id and its name.
 */
public record MirrorTableIdAndName(Long id, String name) {}
