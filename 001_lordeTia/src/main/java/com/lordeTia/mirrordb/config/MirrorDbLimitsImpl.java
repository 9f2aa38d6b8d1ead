/*
 * Answers the identifier length limit by asking the injected Dialect on each call, so the value is
 * whatever that dialect reports.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.mirrordb.dialect.Dialect;

import org.springframework.stereotype.Component;

@Component
public class MirrorDbLimitsImpl implements MirrorDbLimits {
    private final Dialect dialect;

    public MirrorDbLimitsImpl(final Dialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return dialect.getMaxIdentifierNameLengthInCharacters();
    }
}
