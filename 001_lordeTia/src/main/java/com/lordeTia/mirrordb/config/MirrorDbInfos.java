/*
 * Holds a fixed list of endpoint descriptions and looks one up by id.
 */
package com.lordeTia.mirrordb.config;

import java.util.List;
import java.util.Objects;

public class MirrorDbInfos {
    private final List<MirrorDbInfo> infos;

    public MirrorDbInfos(final List<MirrorDbInfo> infos) {
        // List.copyOf takes an unmodifiable snapshot and rejects a null list or null elements.
        this.infos = List.copyOf(infos);
    }

    /**
     * A null id or no match gives null, and with duplicate ids the first in list order wins.
     */
    public MirrorDbInfo findById(final Long id) {
        if (id == null) {
            return null;
        }
        return infos.stream()
            .filter(it -> Objects.equals(it.id(), id))
            .findFirst()
            .orElse(null);
    }
}
