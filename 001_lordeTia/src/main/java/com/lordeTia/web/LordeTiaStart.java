/*
 * Logs a startup banner once, when a context refresh event comes from the application context
 * whose display name contains lordeTia-servlet. Refresh events can arrive several times and from
 * other contexts, and the alreadyExecuted flag keeps the banner from repeating.
 */
package com.lordeTia.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * LordeTia start hook.
 */
@Component
public class LordeTiaStart implements ApplicationListener<ContextRefreshedEvent> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private boolean alreadyExecuted = false;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        String displayName = event.getApplicationContext().getDisplayName();

        // Both checks are needed: the name filter skips refreshes of other contexts, and the flag
        // skips later refreshes of the matching one.
        if (!alreadyExecuted && displayName.contains("lordeTia-servlet")) {
            alreadyExecuted = true;

            logger.info("-----------------------------");
            logger.info("-----------------------------");
            logger.info("LordeTia is up and running.");
            logger.info("-----------------------------");
            logger.info("-----------------------------");
        }
    }
}
