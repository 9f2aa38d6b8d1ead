package com.lordeTia.web;

import static com.lordeTia.service.mirror.ProgramBrowser.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.ProgramBrowser;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The screens of the program set up by the wizard (ServiceNow stand-in, a built-in H2 endpoint, no licence key), used
 * through web.xml's filters, security and the dispatcher as a browser uses them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreensTest {

    private EngineTestProgram program;
    private Long syncId;

    @BeforeAll
    void start() throws Exception {
        Path dataDir = Files.createTempDirectory("screensTest");
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        program = new EngineTestProgram(dataDir, true, h2);
        syncId = program.createSynchronization("incident", Workflow.REPLICATION, DataFormat.DATABASE_TABLE,
                program.endpointId("H2"), null, DeleteType.AUDIT);
    }

    @AfterAll
    void stop() throws Exception {
        program.close();
    }

    private ProgramBrowser admin() throws Exception {
        ProgramBrowser browser = program.browser();
        assertEquals("/", browser.logIn("admin", "Admin123!"));
        return browser;
    }

    @Test
    void logInLogOutAndErrorPages() throws Exception {
        ProgramBrowser browser = program.browser();
        assertEquals("/login?error=true", browser.logIn("admin", "wrong"));
        assertEquals("/", browser.logIn("admin", "Admin123!"));
        assertEquals("/dashboard", browser.get("/").getRedirectedUrl());
        // the side door serves the database log-in only while the primary realm is SSO
        assertEquals("/login", browser.get("/sideDoor").getRedirectedUrl());

        MockHttpServletResponse unknown = browser.get("/no/such/page");
        assertEquals(404, unknown.getStatus());
        assertEquals("notfound", view(unknown));

        // a user of the role USER may read synchronizations but not manage tags
        browser.post("/settings/user/create", "username", "viewer", "password", "Viewer123!", "checkPassword", "Viewer123!",
                "securityRealm", "DATABASE", "timezone", "UTC", "addedRoles", "3");
        ProgramBrowser viewer = program.browser();
        assertEquals("/", viewer.logIn("viewer", "Viewer123!"));
        MockHttpServletResponse denied = viewer.get("/settings/tags");
        assertEquals(403, denied.getStatus());
        assertEquals("accessDenied", view(denied));

        assertEquals("/login?showLogoutMessage=true", browser.post("/logout").getRedirectedUrl());
        assertTrue(browser.get("/dashboard").getRedirectedUrl().endsWith("/login"));
    }

    @Test
    void dashboardAndItsTabs() throws Exception {
        ProgramBrowser browser = admin();
        for (String tab : new String[] {"/dashboard", "/dashboard/failedTab", "/dashboard/upcomingTab"}) {
            assertEquals("dashboard", view(browser.get(tab)), tab);
        }
        String progress = browser.ajax("GET", "/ajax/synchronization/progress-list?id=" + syncId, null).getContentAsString();
        assertTrue(progress.contains("\"synchronizationId\":" + syncId), progress);
    }
}
