/*
 * Hooks that UpdateSyncSettings.update calls at two points. The first runs before the pre-update
 * snapshot is taken; the second runs after the clear decision and before the mirror schema update,
 * and only when the target can be cleared.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

public interface UpdateSyncSettingsCallback
{
    void beforeUpdateCallback(SynchronizationEntity sync, SynchronizationSettingsForm settingsForm);

    void afterPossibleClearCallback(SynchronizationEntity sync,
                                    SynchronizationSettingsForm settingsForm,
                                    SyncSnapshot previousSync,
                                    AbstractSncObject abstractSncObject);
}
