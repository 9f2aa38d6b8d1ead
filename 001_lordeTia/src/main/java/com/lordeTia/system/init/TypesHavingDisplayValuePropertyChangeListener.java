/*
 * Reloads the display value settings in TypesHavingDisplayValue after a beans restart, but only
 * when the restart involved one of the two properties those settings come from, and then logs the
 * reloaded values.
 */
package com.lordeTia.system.init;

import com.lordeTia.dto.snc.TypesHavingDisplayValue;
import com.lordeTia.restart.BeansRestartFinishedEvent;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class TypesHavingDisplayValuePropertyChangeListener implements ApplicationListener<BeansRestartFinishedEvent> {

    /**
     * Exact property names, matched against the names carried by the event; a change to any other
     * property leaves the settings as they are.
     */
    private static final Set<String> PROPERTIES = Set.of(
            "serviceNow.dataTypes.typesHavingDisplayValueExcludes",
            "serviceNow.dataTypes.suggestionFieldsHaveDisplayValue");

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final PropertiesAccessor propertiesAccessor;

    /**
     * Constructor injection; the accessor is passed to TypesHavingDisplayValue.init on each
     * reload.
     */
    public TypesHavingDisplayValuePropertyChangeListener(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public void onApplicationEvent(BeansRestartFinishedEvent event) {

        // reload TypesHavingDisplayValue when one of its properties changed
        if (event.getProperties().stream().anyMatch(PROPERTIES::contains)) {
            TypesHavingDisplayValue.init(propertiesAccessor);

            logger.info("Display value settings reloaded. Types having display value: {}, Suggestion fields have display value: {}",
                    TypesHavingDisplayValue.get(),
                    TypesHavingDisplayValue.suggestionFieldsHaveDisplayValue());
        }
    }
}
