/*
 * Implements the executor by storing one plugin event per entity id, then asking the plugin once
 * per call to trigger its uploader.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.domain.sncPlugin.SncPluginTopic;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SncPluginExecutorImpl implements SncPluginExecutor {

    @Autowired
    private SncPlugin sncPlugin;

    @Override
    public void execute(SncPluginTopic sncPluginTopic, Long id) {
        sncPlugin.addEventToProcess(sncPluginTopic, id);
        sncPlugin.execute();
    }

    @Override
    public void execute(SncPluginTopic sncPluginTopic, Collection<Long> entityIds) {
        // A null or empty collection returns early, so no upload is triggered when nothing was
        // stored.
        if (CollectionUtils.isEmpty(entityIds)) {
            return;
        }
        for (Long id : entityIds) {
            sncPlugin.addEventToProcess(sncPluginTopic, id);
        }
        // Triggered once, after every id has been stored, rather than once per id.
        sncPlugin.execute();
    }
}
