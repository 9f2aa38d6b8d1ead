/*
 * Gives the settings view name for a sync: "settings" for TABLE, otherwise the type code followed
 * by "Settings".
 */
package com.lordeTia.web.components;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class EditSettingsPageLink {

	public String getName(SynchronizationEntity sync) {
		return sync.getSnowObject().getType() == SnowEntityDefinitionType.TABLE ? "settings" : sync.getSnowObject().getType().getCode() + "Settings";
	}
}
