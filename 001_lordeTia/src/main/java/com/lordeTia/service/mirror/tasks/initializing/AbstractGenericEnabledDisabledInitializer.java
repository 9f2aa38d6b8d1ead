/*
 * Resolves a per-synchronization three-way option into a yes/no answer. A subclass reads the
 * sync's own Option through getSyncSettings, and init falls back to a boolean system property only
 * when that option is SYSTEM. Each subclass fixes the property name through the constructor.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.properties.PropertiesAccessor;

public abstract class AbstractGenericEnabledDisabledInitializer {

    private final PropertiesAccessor propertiesAccessor;
    private final String systemPropertyName;

    public AbstractGenericEnabledDisabledInitializer(final PropertiesAccessor propertiesAccessor, final String systemPropertyName) {
        this.propertiesAccessor = propertiesAccessor;
        this.systemPropertyName = systemPropertyName;
    }

    public Boolean init(final SynchronizationEntity sync) {
        final Option syncSettings = getSyncSettings(sync);
        if (Option.SYSTEM == syncSettings) {
            return Option.ENABLED == getSystemSettings();
        }
        return (syncSettings == Option.ENABLED);
    }

    protected abstract Option getSyncSettings(final SynchronizationEntity sync);

    public Option getSystemSettings() {
        // A missing property defaults to false, so a SYSTEM sync option then resolves to DISABLED
        // and init returns false.
        return (propertiesAccessor.getProperty(systemPropertyName, Boolean.class, false)) ? Option.ENABLED : Option.DISABLED;
    }
}
