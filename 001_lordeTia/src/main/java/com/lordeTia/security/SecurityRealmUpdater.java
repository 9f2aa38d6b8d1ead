package com.lordeTia.security;

import com.lordeTia.service.strategy.GenericStrategy;

import java.util.List;

/**
 * Stores the settings of one security realm; chosen by the realm it supports.
 *
 * @param <T> settings type of the realm
 */
@SuppressWarnings("rawtypes")
public interface SecurityRealmUpdater<T extends SecurityRealmSettings> extends GenericStrategy {

    /**
     * @return the names of the properties written
     */
    List<String> update(T settings);
}
