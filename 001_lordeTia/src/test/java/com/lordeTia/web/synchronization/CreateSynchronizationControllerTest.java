/*
 * Drives the first step of creating a synchronization by calling
 * CreateSynchronizationController.save directly, with the real XML validators and Mockito mocks
 * for every other collaborator. setUp binds a mock servlet request to the current thread through
 * RequestContextHolder, and the tests then read that request's session to see what the controller
 * stored. tearDown unbinds the request and closes the validator context. The mocked SncService
 * lists two table names, and the support mock returns empty option lists, so the form can be
 * redrawn without any ServiceNow connection.
 */
package com.lordeTia.web.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.settings.ExcludedTables;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.web.synchronization.controllerSupport.CreateSynchronizationControllerSupport;
import com.lordeTia.web.synchronization.controllerSupport.EndpointVisibility;
import com.lordeTia.web.synchronization.controllerSupport.FormToEntityType;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.ws.SncService;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Creating a table synchronization, first step (POST /synchronization/create): the controller with the validator bean
 * "createSynchronizationFullValidator" of lordeTia-validators.xml.
 */
class CreateSynchronizationControllerTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh validator
     * context, which tearDown closes.
     */
    private final GenericXmlApplicationContext validators = new GenericXmlApplicationContext("classpath:lordeTia-validators.xml");
    private final CreateSynchronizationController controller = new CreateSynchronizationController();
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void setUp() {
        // This must happen before any call to save, or the controller would find no request and no
        // session bound to the thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        controller.setApplicationContext(validators);
        SncService sncService = mock(SncService.class);
        // The two names are exactly what the refused-form test expects back as the model's
        // "entityItems".
        when(sncService.findTableNames()).thenReturn(new SncService.ObjectNames(List.of("incident", "problem"), new Date()));
        controller.setSncService(sncService);
        CreateSynchronizationControllerSupport support = mock(CreateSynchronizationControllerSupport.class);
        when(support.getAvailableWorkflows(anyBoolean())).thenReturn(ImmutableList.of());
        when(support.getAvailableServiceNowResourceTypes(any())).thenReturn(ImmutableList.of());
        when(support.getAvailableDataFormats(any(), any())).thenReturn(ImmutableList.of());
        // Field names must match the controller's private fields; ReflectionTestUtils throws if a
        // field is not found.
        ReflectionTestUtils.setField(controller, "createSyncControllerSupport", support);
        ReflectionTestUtils.setField(controller, "formToEntityType", new FormToEntityType());
        ReflectionTestUtils.setField(controller, "excludedTables", mock(ExcludedTables.class));
        ReflectionTestUtils.setField(controller, "sncDateHelper", mock(SncDateHelper.class));
        ReflectionTestUtils.setField(controller, "mirrorDatabases", mock(MirrorDatabases.class));
        ReflectionTestUtils.setField(controller, "endpointVisibility", mock(EndpointVisibility.class));
    }

    @AfterEach
    void tearDown() {
        // Resetting keeps the bound request from leaking into later tests that run on the same
        // thread.
        RequestContextHolder.resetRequestAttributes();
        validators.close();
    }

    @Test
    void withoutTableRefusedWithItsErrorAndListOffered() {
        CreateSynchronizationForm form = new CreateSynchronizationForm(Workflow.REPLICATION);
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(form, "createSynchronizationForm");
        ModelMap model = new ModelMap();

        // With no table selected, save returns the form view and puts a required error on
        // selectedObject. It also puts the table list into the model so it can be offered again,
        // and leaves "createForm" absent from the session.
        assertEquals("createSynchronization", controller.save(form, result, model));
        assertEquals("validation.required.message", result.getFieldError("selectedObject").getCode());
        assertEquals(List.of("incident", "problem"), model.get("entityItems"));
        assertNull(request.getSession().getAttribute("createForm"));
    }

    @Test
    void withTableGoesOnToItsSettings() {
        CreateSynchronizationForm form = new CreateSynchronizationForm(Workflow.REPLICATION);
        form.setSelectedObject("incident");
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(form, "createSynchronizationForm");

        // With a table chosen, save redirects to the settings step. assertSame shows the session
        // holds the very form object, not a copy, next to the chosen table name under
        // "mirrorTableName".
        assertEquals("redirect:/synchronization/create/settings", controller.save(form, result, new ModelMap()));
        assertSame(form, request.getSession().getAttribute("createForm"));
        assertEquals("incident", request.getSession().getAttribute("mirrorTableName"));
    }
}
