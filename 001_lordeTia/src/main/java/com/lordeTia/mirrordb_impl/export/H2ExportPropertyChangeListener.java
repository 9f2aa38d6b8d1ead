/*
 * Re-runs the H2 export after a beans restart finishes, but only when that restart's property set
 * includes the dump property.
 */
package com.lordeTia.mirrordb_impl.export;

import com.lordeTia.restart.BeansRestartFinishedEvent;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class H2ExportPropertyChangeListener implements ApplicationListener<BeansRestartFinishedEvent> {

    private final H2Export h2Export;

    public H2ExportPropertyChangeListener(final H2Export h2Export) {
        this.h2Export = h2Export;
    }

    @Override
    public void onApplicationEvent(final BeansRestartFinishedEvent event) {
        // Export still checks whether the flag is true, so turning the property off triggers a
        // call that returns at once.
        if (event.getProperties().contains(H2Export.PROPERTY_NAME)) {
            h2Export.export();
        }
    }
}
