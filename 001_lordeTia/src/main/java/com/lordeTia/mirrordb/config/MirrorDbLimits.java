/*
 * Supplies the maximum identifier name length, in characters, as an Integer.
 */
package com.lordeTia.mirrordb.config;

public interface MirrorDbLimits {
    Integer getMaxIdentifierNameLengthInCharacters();
}
