/*
 * Duration converter switched by the storeTimerAsNumber property, which defaults to false, so
 * timer values pass through untouched; when it is on, they become epoch milliseconds as strings.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Converts Timer into milliseconds, if enabled.
 *
 */
@Component
public class TimerConverter extends AbstractDurationConverter {

    @Value("${lordeTia.mirrorTable.storeTimerAsNumber:false}")
    private boolean enabled;

    @Override
    protected boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
