/*
 * Clears every stored async notification when the initializer runs, so no notification created
 * before that point remains.
 */
package com.lordeTia.service.async;

import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncNotificationCleaner implements Initializer {

    @Autowired
    private AsyncNotificationService asyncNotificationService;

    @Override
    public void init() {
        asyncNotificationService.removeAllEvents();
    }
}
