/*
 * Duration converter switched by the storeGlideDurationAsNumber property, which defaults to false,
 * so by default values pass through unchanged; setEnabled lets callers toggle it without the
 * property.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Converts Duration (GlideDuration) into milliseconds, if enabled.
 *
 * <p>Type: glide_duration
 *
 */
@Component
public class GlideDurationConverter extends AbstractDurationConverter {

    @Value("${lordeTia.mirrorTable.storeGlideDurationAsNumber:false}")
    private boolean enabled;

    @Override
    protected boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
