/*
 * Decides whether mirror table truncation is enabled for a synchronization. When the
 * synchronization's option is SYSTEM, the global property decides, and it defaults to false when
 * not set. Otherwise the synchronization's own option is used. The result is true only for
 * ENABLED, so DISABLED and any other value give false, and the result is never null.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TruncationInitializer {

    private final PropertiesAccessor propertiesAccessor;

    @Autowired
    public TruncationInitializer(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    public Boolean init(SynchronizationEntity sync) {
        if (sync.getOptions().getTruncation() == Option.SYSTEM) {
            return getSystemSettings() == Option.ENABLED;
        } else {
            return getSyncSettings(sync) == Option.ENABLED;
        }
    }

    public Option getSystemSettings() {
        Boolean enabled = propertiesAccessor.getProperty("lordeTia.mirrorTable.truncation", Boolean.class, false);
        // A missing property gives false, so the system setting becomes DISABLED.
        return enabled ? Option.ENABLED : Option.DISABLED;
    }

    public Option getSyncSettings(SynchronizationEntity sync) {
        return sync.getOptions().getTruncation();
    }

}
