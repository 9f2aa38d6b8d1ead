/*
 * Spring answers with HTTP 400 when this exception escapes a handler; the message names the
 * action, the sync's object type and its workflow.
 */
package com.lordeTia.web.api;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
public class ActionNotRecognized extends LordeTiaException {

    public ActionNotRecognized(String action, SynchronizationEntity sync) {
        // Needs a non-null sync with a non-null snow object.
        super(String.format("Action not recognized: %s. Sync type: %s, workflow: %s", action, sync.getSnowObject().getType(), sync.getWorkflow()));
    }

}
