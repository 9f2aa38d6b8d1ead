/*
 * Implements both update callbacks with empty bodies, so a synchronization that needs no extra
 * work during a settings update changes nothing.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

public class UpdateSyncSettingsCallbackNoop implements UpdateSyncSettingsCallback {
    @Override
    public void beforeUpdateCallback(SynchronizationEntity sync, SynchronizationSettingsForm settingsForm) {
    }

    @Override
    public void afterPossibleClearCallback(SynchronizationEntity sync, SynchronizationSettingsForm settingsForm, SyncSnapshot previousSync, AbstractSncObject sncObject) {
    }
}
