/*
 * Enabled or disabled switch for warnings about missing columns. The base class receives the
 * property key for the system default, and this class reads the per-synchronization
 * missing-columns warning option.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WarnOnMissingColumnsInitializer extends AbstractGenericEnabledDisabledInitializer {

    @Autowired
    public WarnOnMissingColumnsInitializer(PropertiesAccessor propertiesAccessor) {
        super(propertiesAccessor, "lordeTia.warnings.missingColumns");
    }

    @Override
    public Option getSyncSettings(SynchronizationEntity sync) {
        return sync.getOptions().getMissingColumnsWarning();
    }
}
