/*
 * Renames a synchronization's mirror target from its current name to a new one.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

public interface Rename {
    void run(String currentName, String newName, Long syncId, SnowEntityDefinitionType type);
}
