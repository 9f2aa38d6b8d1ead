package com.lordeTia.web.synchronization.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFileLocator;
import com.lordeTia.web.support.DateParsingSupport;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * The activity of a synchronization the licence check refused (GET /synchronization/{id}/history/{logId}/phases),
 * translated with the program's message source (lordeTia-messages.xml).
 */
class ActivityTranslationsGeneratorTest {

    private static final String REFUSED_RUN = """
            {"phases": [{"name": "START", "resultKey": "failure.default", "resultArgs": [], "steps": [{"name": "INIT",
             "status": "FAILED", "resultKey": "failure.default", "resultArgs": [], "errorCode": "LICENSE_NOT_FOUND",
             "errorMessageKey": "errors.LICENSE_NOT_FOUND", "errorMessageKeyArgs": [],
             "errorMessage": "No license found. You have to enter a license key to be able to run synchronizations.",
             "messages": []}]}], "variables": {}}""";

    @Test
    void refusedRunShowsItsPhaseAndTheGenericSolution() {
        try (GenericXmlApplicationContext messages = new GenericXmlApplicationContext("classpath:lordeTia-messages.xml")) {
            MessageSourceAccessor accessor = messages.getBean(MessageSourceAccessor.class);
            DynamicValueResolver values = mock(DynamicValueResolver.class);
            when(values.resolve(any(), any())).thenReturn(Optional.empty());
            ActivityTranslationsGenerator generator = new ActivityTranslationsGenerator(accessor, values,
                    mock(DateParsingSupport.class), mock(DryRunResultFileLocator.class));

            ActivityLogEntity log = mock(ActivityLogEntity.class);
            when(log.getSynchronization()).thenReturn(mock(SynchronizationEntity.class));

            // the numbered solutions are read until one is missing
            ActivityTranslationsGenerator.Translations translations = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> generator.fromActivityJsonToTranslationsObject(REFUSED_RUN, log));

            assertEquals("Start", translations.getPhaseTitles().get("START"));
            List<String> solutions = translations.getStepErrorSolutions().get("START").get("INIT");
            assertEquals(accessor.getMessage("errors.genericSolution", new Object[] {"#"}), solutions.getLast());
        }
    }
}
