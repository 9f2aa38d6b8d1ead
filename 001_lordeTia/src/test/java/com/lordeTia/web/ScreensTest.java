/*
 * Drives the screens and the REST API of a whole program that is started once for the class. It
 * logs in through ProgramBrowser and asserts view names, redirects, status codes, JSON bodies and
 * request attributes. The PER_CLASS lifecycle lets the instance method start fill dataDir, program
 * and syncId once: an H2 database endpoint, two local file endpoints, one replicated incident
 * synchronization and the user "viewer". All tests share that program. Those that change shared
 * state, such as the viewer's password, the error-page flag, the security realm or the
 * synchronization's activation, put it back before they end.
 */
package com.lordeTia.web;

import static com.lordeTia.service.mirror.ProgramBrowser.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.attempt.LoginAttemptService;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.ProgramBrowser;
import com.lordeTia.service.logs.server.ServerLog;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.web.settings.form.TagsForm;
import com.lordeTia.web.synchronization.form.MappingForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.mock.web.MockHttpServletResponse;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The screens of the program set up by the wizard (ServiceNow stand-in, a built-in H2 endpoint, no licence key), used
 * through web.xml's filters, security and the dispatcher as a browser uses them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SuppressWarnings("unchecked")
class ScreensTest {

    /**
     * The root for the program's files and both file endpoints. It is removed in stop.
     */
    private Path dataDir;
    private EngineTestProgram program;
    /**
     * The id of the incident synchronization made in start. Most tests reach their URLs through
     * it.
     */
    private Long syncId;

    @BeforeAll
    void start() throws Exception {
        dataDir = Files.createTempDirectory("screensTest");
        // The endpoints are named "H2", "Files" and "More files". Tests look their ids up by these
        // names through endpointId.
        EndpointForm h2 = EngineTestProgram.endpoint(EndpointType.DATABASE, FormDatabaseType.H2, "H2");
        h2.setDatabase("mirror");
        EndpointForm files = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "Files");
        files.setDirectory(dataDir.resolve("files").toString());
        EndpointForm moreFiles = EngineTestProgram.endpoint(EndpointType.FILE_SYSTEM, FormDatabaseType.LOCAL, "More files");
        moreFiles.setDirectory(dataDir.resolve("moreFiles").toString());
        // The program is built with all three endpoints and the true flag, and is closed in stop.
        program = new EngineTestProgram(dataDir, true, h2, files, moreFiles);
        // The incident synchronization writes database tables to the H2 endpoint and uses the
        // AUDIT delete type.
        syncId = program.createSynchronization("incident", Workflow.REPLICATION, DataFormat.DATABASE_TABLE,
                program.endpointId("H2"), null, DeleteType.AUDIT);
        // The admin creates the second user through the same create screen a person would use,
        // with a GET before the POST.
        ProgramBrowser admin = admin();
        admin.get("/settings/user/create");
        // The role with id 3 is the one the profile test reads as "User". Its password is used by
        // the log-in and profile tests.
        admin.post("/settings/user/create", "username", "viewer", "password", "Viewer123!", "checkPassword", "Viewer123!",
                "securityRealm", "DATABASE", "timezone", "UTC", "addedRoles", "3");
    }

    @AfterAll
    void stop() throws Exception {
        // The program is closed before its data directory is deleted.
        program.close();
        FileUtils.deleteQuietly(dataDir.toFile());
    }

    /**
     * Each call logs in a new browser. The redirect to "/" is how a successful log-in shows; a
     * failed one goes to "/login?error=true".
     */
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
        // Once logged in, "/" redirects to the dashboard.
        assertEquals("/dashboard", browser.get("/").getRedirectedUrl());
        // the side door serves the database log-in only while the primary realm is SSO
        assertEquals("/login", browser.get("/sideDoor").getRedirectedUrl());

        // A path no controller maps renders the "notfound" view with status 404.
        MockHttpServletResponse unknown = browser.get("/no/such/page");
        assertEquals(404, unknown.getStatus());
        assertEquals("notfound", view(unknown));

        // a user of the role USER may read synchronizations but not manage tags
        ProgramBrowser viewer = program.browser();
        assertEquals("/", viewer.logIn("viewer", "Viewer123!"));
        MockHttpServletResponse denied = viewer.get("/settings/tags");
        assertEquals(403, denied.getStatus());
        assertEquals("accessDenied", view(denied));

        // Log-out is a POST and redirects with the log-out message. The dashboard afterwards sends
        // the browser back to log in.
        assertEquals("/login?showLogoutMessage=true", browser.post("/logout").getRedirectedUrl());
        assertTrue(browser.get("/dashboard").getRedirectedUrl().endsWith("/login"));
    }

    @Test
    void errorPageShowsTheExceptionOnlyWhenThatFlagIsOn() throws Exception {
        // The flag is set back to false in finally, so the other tests see the error page without
        // the exception.
        setProperty("lordeTia.security.showExceptionOnErrorPages", "true");
        try {
            ProgramBrowser browser = admin();
            // No configuration has the id 999999, so the screen fails. The page shows the
            // exception's message but no system info.
            assertEquals("exception", view(browser.get("/settings/aboutconfig/999999")));
            assertEquals("No such configuration found.", browser.lastRequest.getAttribute("exceptionMessage"));
            assertNull(browser.lastRequest.getAttribute("systemInfo"));
        } finally {
            setProperty("lordeTia.security.showExceptionOnErrorPages", "false");
        }
    }

    /** As the settings' "about config" screen sets it. */
    private void setProperty(String key, String value) throws Exception {
        // The value is stored first and the change handler is told of the key afterwards, so the
        // handler can read the new value.
        EngineTestProgram.asBackgroundUser(() -> {
            program.context.getBean(ConfigService.class).createOrUpdateProperty(key, value);
            program.context.getBean(PropertyChangeHandler.class).handlePropertyChange(List.of(key));
            return null;
        });
    }

    @Test
    void dashboardAndItsTabs() throws Exception {
        ProgramBrowser browser = admin();
        // Both tabs render the same "dashboard" view as the main page; the tab path is the
        // assertion's message.
        for (String tab : new String[] {"/dashboard", "/dashboard/failedTab", "/dashboard/upcomingTab"}) {
            assertEquals("dashboard", view(browser.get(tab)), tab);
        }
        // The progress list is JSON that names the synchronization by its id.
        String progress = browser.ajax("GET", "/ajax/synchronization/progress-list?id=" + syncId, null).getContentAsString();
        assertTrue(progress.contains("\"synchronizationId\":" + syncId), progress);
    }

    @Test
    void synchronizationListFilterAndBulkActivation() throws Exception {
        ProgramBrowser browser = admin();
        assertEquals("listSynchronizations", view(browser.get("/synchronization")));
        // the condition builder offers the columns of the table that ServiceNow describes
        String columns = browser.ajax("POST", "/ajax/synchronization/conditionEntries",
                "{\"conditionEntryGroup\":\"QUERY_BUILDER\",\"sncObjectType\":\"table\",\"tableName\":\"incident\"}").getContentAsString();
        assertTrue(columns.contains("short_description"), columns);
        // a list filter on a column the list does not have is refused with the reason
        MockHttpServletResponse unknown = browser.ajax("POST", "/ajax/synchronization/encodedQueryToJson",
                "{\"encodedQuery\":\"colour=red\",\"sncObjectType\":\"table\"}");
        assertEquals(400, unknown.getStatus(), unknown.getContentAsString());
        assertTrue(unknown.getContentAsString().contains("colour"), unknown.getContentAsString());

        // A bulk action on one entity id. The progress JSON shows the result through its "enabled"
        // field.
        browser.post("/synchronization", "action", "bulk", "bulkAction", "DEACTIVATE", "entityId", String.valueOf(syncId));
        assertTrue(progress(browser).contains("\"enabled\":false"));
        // Activating again leaves the synchronization enabled for the other tests, which schedule
        // and run it.
        browser.post("/synchronization", "action", "bulk", "bulkAction", "ACTIVATE", "entityId", String.valueOf(syncId));
        assertTrue(progress(browser).contains("\"enabled\":true"));
        // editing the scheduler of all records of a filter that matches none goes back to the list
        String none = browser.post("/synchronization", "action", "bulk", "bulkAction", "EDIT_SCHEDULER", "allRecords", "true",
                "filter", "{\"and\":[{\"entry\":\"mirrortablename\",\"operator\":\"EQUAL\",\"value\":\"none\"}]}").getRedirectedUrl();
        assertEquals("/synchronization", browser.get(none).getRedirectedUrl(), none);
    }

    /**
     * The same progress-list call as on the dashboard, reused to read "enabled" and "nextStart".
     */
    private String progress(ProgramBrowser browser) throws Exception {
        return browser.ajax("GET", "/ajax/synchronization/progress-list?id=" + syncId, null).getContentAsString();
    }

    @Test
    void settingsScreens() throws Exception {
        ProgramBrowser browser = admin();
        // Pairs of path and expected view name. The path is each assertion's message.
        for (String[] page : new String[][] {{"/settings/serviceNow", "settings.serviceNow"}, {"/settings/dataEndpoints", "settings.dataEndpoints"},
                {"/settings/fileEndpoints", "settings.fileEndpoints"}, {"/settings/performance", "settings.performance"},
                {"/settings/notifications", "settings.notifications"}, {"/settings/notifications/smtp", "settings.smtp"},
                {"/settings/aboutconfig", "settings.aboutconfigwarning"}, {"/settings/license", "settings.license"}}) {
            assertEquals(page[1], view(browser.get(page[0])), page[0]);
        }

        assertEquals("settings.generalSettings", view(browser.get("/settings/generalSettings")));
        // form returns the form's current fields as alternating names and values, with the given
        // pairs added. Only skipFailingRecordsLimit changes here.
        assertEquals("/settings/generalSettings", browser.post("/settings/generalSettings",
                browser.form("generalSettingsForm", "action", "save", "skipFailingRecordsLimit", "7")).getRedirectedUrl());
        browser.get("/settings/generalSettings");
        // Reads the value after the field name in the alternating array. For example, [...,
        // "skipFailingRecordsLimit", "7", ...] gives "7".
        assertEquals("7", browser.form("generalSettingsForm")[java.util.Arrays.asList(browser.form("generalSettingsForm")).indexOf("skipFailingRecordsLimit") + 1]);
        assertEquals("/settings/generalSettings", browser.post("/settings/generalSettings", "action", "clearCaches").getRedirectedUrl());

        // a made-up licence key is refused on the activation page
        browser.get("/settings/license/activation");
        // The licence key is made up, so the activation page is shown again instead of a redirect.
        MockHttpServletResponse activation = browser.post("/settings/license/activation", "action", "activate", "licenseKey", "MADE-UP-KEY");
        assertEquals("settings.license.activate", view(activation));
        // Spring keeps a form's binding result under
        // "org.springframework.validation.BindingResult." followed by the form name. The error is
        // on licenseKey.
        assertTrue(((org.springframework.validation.BindingResult) browser.lastRequest
                .getAttribute("org.springframework.validation.BindingResult.licenseForm")).hasFieldErrors("licenseKey"));

        browser.get("/settings/theme");
        // The theme colour is saved, and the dynamic stylesheet then contains it.
        browser.post("/settings/theme", "action", "save", "themeColor", "#123456", "afterLogoText", "Mirror");
        assertTrue(browser.get("/dynamic/customStyle.css").getContentAsString().contains("#123456"));

        browser.get("/settings/tags/create");
        // Creating a tag redirects to the tag list. The list's first tag is "nightly".
        assertEquals("/settings/tags", browser.post("/settings/tags/create", "name", "nightly", "color", "#00ff00").getRedirectedUrl());
        assertEquals("settings.tag", view(browser.get("/settings/tags")));
        assertEquals("nightly", ((TagsForm) browser.lastRequest.getAttribute("tagsForm")).getTagEntityList().get(0).getName());
    }

    @Test
    void ownProfilePasswordAndTimezone() throws Exception {
        ProgramBrowser browser = program.browser();
        // A user of the viewer's role edits their own profile.
        browser.logIn("viewer", "Viewer123!");
        browser.get("/settings/profile/timezone");
        // The time-zone screen redirects back to the profile.
        assertTrue(browser.post("/settings/profile/timezone", "timezone", "Europe/Prague").getRedirectedUrl().endsWith("/settings/profile"));
        assertEquals("settings.profile", view(browser.get("/settings/profile")));
        // The saved zone is read back through the user entity on the profile page.
        assertEquals("Europe/Prague", ((UserEntity) browser.lastRequest.getAttribute("user")).getTimezone().getID());
        // the role and its permissions read as texts, not as their names
        assertEquals("User", browser.lastRequest.getAttribute("roles"));
        assertEquals("Change own password, Read synchronizations, Use the data viewer", browser.lastRequest.getAttribute("permissions"));

        browser.get("/settings/profile/credentials");
        // Mismatched passwords keep the change-password view open instead of redirecting.
        assertEquals("settings.profile.changePassword", view(browser.post("/settings/profile/credentials", "password", "Changed123!", "checkPassword", "Other123!")));
        assertTrue(browser.post("/settings/profile/credentials", "password", "Changed123!", "checkPassword", "Changed123!").getRedirectedUrl().endsWith("/settings/profile"));
        // After the change, the old password no longer logs in and the new one does.
        assertEquals("/login?error=true", program.browser().logIn("viewer", "Viewer123!"));
        ProgramBrowser again = program.browser();
        assertEquals("/", again.logIn("viewer", "Changed123!"));
        again.get("/settings/profile/credentials");
        // The password is set back to "Viewer123!", which the other tests log in with.
        again.post("/settings/profile/credentials", "password", "Viewer123!", "checkPassword", "Viewer123!");
    }

    @Test
    void anAdministratorWhoRenamesThemselvesKeepsTheirProfileInTheSameSession() throws Exception {
        ProgramBrowser admin = admin();
        admin.get("/settings/user/create");
        // "chief" gets the role with id 1. The redirect gives the new user's URL, which is edited
        // below.
        String user = admin.post("/settings/user/create", "username", "chief", "password", "Chief123!", "checkPassword", "Chief123!",
                "securityRealm", "DATABASE", "timezone", "UTC", "addedRoles", "1").getRedirectedUrl();
        ProgramBrowser browser = program.browser();
        browser.logIn("chief", "Chief123!");
        // The user edits their own record, under the URL of their own user.
        browser.get(user + "/edit");
        assertEquals(user, browser.post(user + "/edit", "username", "chief2", "timezone", "UTC", "addedRoles", "1").getRedirectedUrl());
        assertEquals("settings.profile", view(browser.get("/settings/profile")));
        // The profile in the same session already shows the new name "chief2".
        assertEquals("chief2", ((UserEntity) browser.lastRequest.getAttribute("user")).getUsername());
    }

    @Test
    void securityRealmRefusesAnSsoMetadataAddressThatDoesNotAnswerAndTakesPastedMetadata() throws Exception {
        ProgramBrowser browser = admin();
        int closedPort;
        // Opens and at once closes a socket to get a port that was free a moment ago. The metadata
        // address then gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String realm = "/settings/user/securityRealm";
        assertEquals("user.securityRealm", view(browser.get(realm)));
        // The save fails, and the same view returns with the idpMetadataUrl error on
        // sso.idpMetadata.
        assertEquals("user.securityRealm", view(browser.post(realm, "action", "save", "securityRealm", "SSO",
                "sso.idpMetadata", "http://127.0.0.1:" + closedPort + "/metadata.xml")));
        assertEquals("validation.idpMetadataUrl.message", ((org.springframework.validation.BindingResult) browser.lastRequest
                .getAttribute("org.springframework.validation.BindingResult.securityRealmForm")).getFieldError("sso.idpMetadata").getCode());
        // Metadata pasted as XML is taken without fetching anything, and the save redirects to the
        // user settings.
        assertEquals("/settings/user", browser.post(realm, "action", "save", "securityRealm", "SSO",
                "sso.idpMetadata", "<EntityDescriptor entityID=\"idp\"/>").getRedirectedUrl());
        // the other screens sign in to the database realm
        browser.get(realm);
        assertEquals("/settings/user", browser.post(realm, "action", "save", "securityRealm", "DATABASE").getRedirectedUrl());
    }

    @Test
    void serverLogsStatsAndThreadDump() throws Exception {
        ProgramBrowser browser = admin();
        // The thread dump goes to the log, and the dashboard gets a flag in its query.
        assertEquals("/dashboard?threadDumpSuccessfullyLogged", browser.get("/diag/logThreadDump").getRedirectedUrl());
        // a log file of the log directory (the JVM's own log may lie in another test's directory)
        Files.writeString(Files.createDirectories(dataDir.resolve("logs")).resolve("planted.log"), "a line of the log");
        // The logs screen lists the files of the log directory, among them the planted file.
        assertEquals("logs", view(browser.get("/settings/logs")));
        assertTrue(((List<ServerLog>) browser.lastRequest.getAttribute("logs")).stream().anyMatch(log -> log.getName().equals("planted.log")));
        // Downloading a log returns its content unchanged.
        assertEquals("a line of the log", browser.get("/settings/logs/download/planted.log").getContentAsString());
        assertEquals("stats", view(browser.get("/settings/stats")));
    }

    @Test
    void synchronizationSettingsScheduleAndColumnMappings() throws Exception {
        ProgramBrowser browser = admin();
        String sync = "/synchronization/" + syncId;
        assertEquals("synchronizationSettings", view(browser.get(sync + "/settings")));
        // The current form fields, with the save action and a new encoded query. The selected sys
        // ids are added below.
        List<String> fields = new ArrayList<>(List.of(browser.form("synchronizationSettingsForm", "action", "save", "sncEncodedQuery", "active=true")));
        ((SynchronizationSettingsForm) browser.lastRequest.getAttribute("synchronizationSettingsForm")).getToSynchronize().getSysIds()
                .forEach(sysId -> fields.addAll(List.of("toSynchronize", sysId)));
        // Saving redirects to the synchronization's page.
        assertTrue(browser.post(sync + "/settings", fields.toArray(new String[0])).getRedirectedUrl().endsWith(sync));
        browser.get(sync + "/settings");
        // The saved query is read back from the settings form on the next GET.
        assertEquals("active=true", ((SynchronizationSettingsForm) browser.lastRequest.getAttribute("synchronizationSettingsForm")).getSncEncodedQuery().toString());

        assertEquals("syncAdvancedSettings", view(browser.get(sync + "/advancedSettings")));
        // the page shows each choice by the text its enum names, so the bundle has them all
        var texts = org.springframework.web.servlet.support.RequestContextUtils.findWebApplicationContext(browser.lastRequest);
        for (String items : List.of("useTmpTablesValues", "logLevelValues", "recordsDeleteValues", "attAlgorithms", "attDirNamingStrategyValues",
                "attFileNamingStrategyValues", "synapseIndexTypeValues", "performanceApiCountTypeValues")) {
            Object choices = browser.lastRequest.getAttribute(items);
            // Each choice list is either an array or a List in the request.
            for (Object choice : choices instanceof Object[] array ? List.of(array) : (List<?>) choices) {
                var bean = new org.springframework.beans.BeanWrapperImpl(choice);
                // A choice names its text by labelKey if it has that property, otherwise by label.
                String key = (String) bean.getPropertyValue(bean.isReadableProperty("labelKey") ? "labelKey" : "label");
                // getMessage returns the given default, the key itself, when the bundle has no
                // text. Equality therefore means the text is missing.
                assertFalse(texts.getMessage(key, null, key, java.util.Locale.ENGLISH).equals(key), key);
            }
        }
        // The advanced settings are posted back unchanged and redirect to the synchronization.
        assertTrue(browser.post(sync + "/advancedSettings", browser.form("advancedSettingsForm")).getRedirectedUrl().endsWith(sync));

        assertEquals("scheduler", view(browser.get(sync + "/scheduler")));
        // a daily schedule needs its time
        assertEquals("scheduler", view(browser.post(sync + "/scheduler", "incrementalSchedulerForm.schedulerType", "DAILY",
                "incrementalSchedulerForm.syncTime", "", "priority", "NORMAL")));
        // the cron expression left from an earlier choice is checked only for a cron schedule;
        // the time is twelve hours away, so that the schedule does not fire while the tests run
        String time = java.time.LocalTime.now(java.time.ZoneOffset.UTC).plusHours(12).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
        // A daily schedule with a time saves even with "not a cron" in the cron field.
        assertTrue(browser.post(sync + "/scheduler", "incrementalSchedulerForm.schedulerType", "DAILY", "incrementalSchedulerForm.cronExpression", "not a cron",
                "incrementalSchedulerForm.syncTime", time, "priority", "NORMAL").getRedirectedUrl().endsWith(sync));
        // A saved schedule shows a "nextStart" in the progress JSON.
        assertTrue(progress(browser).contains("\"nextStart\":\""), progress(browser));

        // The mappings screen first shows a warning. Posting to it confirms and leads on to the
        // list.
        assertEquals("mappingsWarning", view(browser.get(sync + "/mappings")));
        assertTrue(browser.post(sync + "/mappings").getRedirectedUrl().endsWith(sync + "/mappingsList"));
        assertEquals("mappingsList", view(browser.get(sync + "/mappingsList")));
        // Picks the mapping of the column "number". orElseThrow fails the test if no such column
        // exists.
        MappingForm number = ((List<MappingForm>) browser.lastRequest.getAttribute("mappings")).stream()
                .filter(mapping -> mapping.getColumnName().equals("number")).findFirst().orElseThrow();
        String column = sync + "/mappingsList/" + number.getId();
        assertEquals("mapping", view(browser.get(column)));
        // Maps "number" to "incident_number". The list afterwards shows the new name.
        assertTrue(browser.post(column, "id", String.valueOf(number.getId()), "columnNameMapping", "incident_number")
                .getRedirectedUrl().endsWith(sync + "/mappingsList"));
        browser.get(sync + "/mappingsList");
        assertTrue(((List<MappingForm>) browser.lastRequest.getAttribute("mappings")).stream()
                .anyMatch(mapping -> mapping.getColumnNameMapping().equals("incident_number")));
    }

    @Test
    void historyLogAndActivityOfARefusedRun() throws Exception {
        // The run fails; its log below says no licence was found.
        ActivityLogEntity run = program.synchronizeNow(syncId);
        assertEquals(ActivityLogStatus.FAILED, run.getStatus());
        ProgramBrowser browser = admin();
        String history = "/synchronization/" + syncId + "/history";
        assertEquals("historySynchronization", view(browser.get(history)));
        assertEquals("fullHistory", view(browser.get("/synchronization/history")));
        // the history filtered by the mirror table's name keeps the run
        browser.get("/synchronization/history", "filter", "{\"and\":[{\"entry\":\"mirrortablename\",\"operator\":\"EQUAL\",\"value\":\"incident\"}]}");
        assertTrue(StreamSupport.stream(((Iterable<ActivityLogViewEntity>) browser.lastRequest.getAttribute("activityLogs")).spliterator(), false)
                .anyMatch(log -> log.getId().equals(run.getId())));
        assertEquals("logSynchronization", view(browser.get(history + "/" + run.getId() + "/log")));
        String download = browser.get(history + "/" + run.getId() + "/log/download").getContentAsString();
        // The log has the licence message and no table creation, so the run stopped before
        // creating the table.
        assertTrue(download.contains("No license found") && !download.contains("Creating a new table"), download);
        assertEquals("detailActivity", view(browser.get(history + "/" + run.getId())));
        // The phases come as JSON from the ajax call.
        String phases = browser.ajax("GET", history + "/" + run.getId() + "/phases", null).getContentAsString();
        assertTrue(phases.contains("No license found."), phases.substring(0, 300));
        // every phase and step has its text
        assertFalse(phases.contains("???"), phases);
        // the refused run's activity, translated: its phase and, after the error's own solutions, the generic one
        JsonNode translations = JsonMapper.builder().build().readTree(JsonMapper.builder().build().readTree(phases).get("activityTranslationsJson").asString());
        assertEquals("Start", translations.at("/phaseTitles/START").asString());
        JsonNode solutions = translations.at("/stepErrorSolutions/START/INIT");
        // The last solution in the list is the generic one.
        String generic = solutions.get(solutions.size() - 1).asString();
        // ".*" takes whatever base URL precedes the path. The path ends in the run's downloadLogs
        // link.
        assertTrue(generic.matches("To find the cause, download the logs of this run: .*" + history + "/" + run.getId() + "/log/downloadLogs"), generic);
        // a step that did not run reads as still to do
        assertEquals("Finish the backup", translations.at("/stepTitles/FINALIZATION/BACKUP_FINALIZATION").asString());

        // a consistency check of a table never synchronized ends WARNING before the licence check; its activity tells why
        ActivityLogEntity check = program.run(syncId, actions -> actions.consistencyCheck(syncId, SynchronizationActionService.Config.DEFAULT_CONFIG));
        assertEquals(ActivityLogStatus.WARNING, check.getStatus());
        String checkPhases = browser.ajax("GET", history + "/" + check.getId() + "/phases", null).getContentAsString();
        String reason = JsonMapper.builder().build().readTree(JsonMapper.builder().build().readTree(checkPhases).get("activityTranslationsJson").asString())
                .at("/stepWarnings/START/INIT_START_DATE/0").asString();
        assertTrue(reason.contains("only when the table is already in a synchronized state"), reason);
    }

    /** An older client names the file system of an attachment synchronization in mirrorDbId: it still gets a database. */
    @Test
    void restApiAttachmentSynchronizationWithItsFileSystemInMirrorDbIdKeepsADatabase() throws Exception {
        Long files = program.endpointId("Files");
        // api takes the method, path, user name, password and JSON body.
        MockHttpServletResponse created = program.browser().api("POST", "/api/v2/synchronization", "admin", "Admin123!",
                "{\"sync\": {\"name\": \"attachments\", \"attachment\": \"incident\", \"mirrorDbId\": " + files
                        + ", \"scheduler\": {\"type\": \"MANUALLY\"}}}");
        assertEquals(200, created.getStatus(), created.getContentAsString());
        JsonNode sync = JsonMapper.builder().build().readTree(created.getContentAsString()).get("sync");
        // The file endpoint named in mirrorDbId moves to mirrorFsId, and mirrorDbId becomes the H2
        // endpoint.
        assertEquals(program.endpointId("H2"), sync.get("mirrorDbId").asLong(), sync.toString());
        assertEquals(files, sync.get("mirrorFsId").asLong(), sync.toString());
    }

    /** A backup sent over the REST API to a second local file store is kept on that store. */
    @Test
    void restApiBackupSynchronizationKeepsTheFileSystemItNames() throws Exception {
        Long moreFiles = program.endpointId("More files");
        MockHttpServletResponse created = program.browser().api("POST", "/api/v2/synchronization", "admin", "Admin123!",
                "{\"sync\": {\"name\": \"backup\", \"backup\": \"incident\", \"format\": \"XML\", \"deleteStrategy\": \"NONE\","
                        + " \"columns\": [{\"name\": \"number\"}], \"mirrorFsId\": " + moreFiles + ", \"scheduler\": {\"type\": \"MANUALLY\"}}}");
        assertEquals(200, created.getStatus(), created.getContentAsString());
        // The backup keeps "More files" as its file endpoint.
        assertEquals(moreFiles, JsonMapper.builder().build().readTree(created.getContentAsString()).at("/sync/mirrorFsId").asLong());
    }

    @Test
    void restApiAnswersMistakesWithTheProgramsJsonErrorAndValidatesItsRequests() throws Exception {
        ProgramBrowser client = program.browser();
        // An id with no synchronization, a wrong password, a method the path does not take, and a
        // broken body. Each must answer with the JSON error shape.
        assertJsonError(404, client.api("GET", "/api/v2/synchronization/999", "admin", "Admin123!", null));
        assertJsonError(401, client.api("GET", "/api/v2/synchronization", "admin", "wrong", null));
        assertJsonError(405, client.api("PATCH", "/api/v2/synchronization", "admin", "Admin123!", null));
        assertJsonError(400, client.api("POST", "/api/v2/synchronization", "admin", "Admin123!", "{bad"));
        // This overload also takes a content type. text/plain is refused with 415.
        assertJsonError(415, client.api("POST", "/api/v2/synchronization", "admin", "Admin123!", "text/plain", "{}"));
        // the strict reader refuses a field the request does not have
        String endpoint = String.valueOf(program.endpointId("H2"));
        // The request is otherwise well formed, so the 400 comes from the field "unknown".
        assertJsonError(400, client.api("POST", "/api/v2/synchronization", "admin", "Admin123!",
                "{\"sync\": {\"name\": \"incidents\", \"table\": \"incident\", \"mirrorDbId\": " + endpoint + ", \"unknown\": 1}}"));

        // A table synchronization without columns gets 400. The error is listed under the field
        // "sync.columns".
        MockHttpServletResponse noColumns = client.api("POST", "/api/v2/synchronization", "admin", "Admin123!",
                "{\"sync\": {\"name\": \"incidents\", \"table\": \"incident\", \"mirrorDbId\": " + endpoint + ", \"scheduler\": {\"type\": \"MANUALLY\"}}}");
        assertEquals(400, noColumns.getStatus());
        assertEquals("{\"errors\":[{\"field\":\"sync.columns\",\"message\":\"Required.\"}]}", noColumns.getContentAsString());

        // once a user has failed, wrong log-ins beyond the limit of those in progress are refused with 429
        assertEquals(401, client.api("GET", "/api/v2/synchronization", "admin", "wrong", null).getStatus());
        // Three wrong log-ins are sent at once on virtual threads.
        List<Future<MockHttpServletResponse>> logIns;
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            logIns = Collections.nCopies(3, (Callable<MockHttpServletResponse>) () -> client.api("GET", "/api/v2/synchronization", "admin", "wrong", null))
                    .stream().map(executor::submit).toList();
            // One second for the three log-ins to start and be held in their delay.
            Thread.sleep(1000);
            // while these 3 wait out their delay, the next ones are refused; a refused one frees no slot
            assertJsonError(429, client.api("GET", "/api/v2/synchronization", "admin", "wrong", null));
            assertJsonError(429, client.api("GET", "/api/v2/synchronization", "admin", "wrong", null));
        }
        // The held log-ins still end as ordinary 401 failures.
        assertTrue(logIns.stream().allMatch(logIn -> logIn.resultNow().getStatus() == 401));
        // a right log-in clears the failures
        assertEquals(200, client.api("GET", "/api/v2/synchronization", "admin", "Admin123!", null).getStatus());
        // After the right log-in, the failed count for "admin" is zero.
        assertEquals(Optional.of(0L), program.context.getBean(LoginAttemptService.class).getFailedLoginCount("admin"));
    }

    @Test
    void restApiV1ShowsTheFullLoadScheduleInTheUsersTimeZoneOverGetAndPut() throws Exception {
        ProgramBrowser admin = admin();
        admin.get("/settings/user/create");
        // "tokyo" has the role with id 2 and the time zone Asia/Tokyo. The schedule below is read
        // and written in that zone.
        admin.post("/settings/user/create", "username", "tokyo", "password", "Tokyo123!", "checkPassword", "Tokyo123!",
                "securityRealm", "DATABASE", "timezone", "Asia/Tokyo", "addedRoles", "2");
        // The full load runs weekly on Sunday at 02:00, as entered by the Tokyo user.
        JsonNode created = JsonMapper.shared().readTree(admin.api("POST", "/api/v1/synchronization", "tokyo", "Tokyo123!",
                "{\"sync\": {\"name\": \"weekly\", \"table\": \"incident\", \"mirrorDbId\": " + program.endpointId("H2")
                        + ", \"columns\": [{\"name\": \"number\"}], \"scheduler\": {\"type\": \"MANUALLY\"},"
                        + " \"fullLoadScheduler\": {\"type\": \"WEEKLY\", \"time\": \"02:00\", \"days\": [\"SUNDAY\"]}}}").getContentAsString());
        String sync = "/api/v1/synchronization/" + created.get("sync").get("id");
        // The synchronization as read, minus "status", is sent back unchanged with PUT.
        ObjectNode read = (ObjectNode) JsonMapper.shared().readTree(admin.api("GET", sync, "tokyo", "Tokyo123!", null).getContentAsString());
        read.remove("status");
        assertEquals(200, admin.api("PUT", sync, "tokyo", "Tokyo123!", read.toString()).getStatus());
        JsonNode schedule = JsonMapper.shared().readTree(admin.api("GET", sync, "tokyo", "Tokyo123!", null).getContentAsString())
                .get("sync").get("fullLoadScheduler");
        // The days' JSON text and the time joined by a space. After a GET, PUT and GET the
        // schedule still reads "[\"SUNDAY\"] 02:00", not shifted by the zone.
        assertEquals("[\"SUNDAY\"] 02:00", schedule.get("days") + " " + schedule.get("time").asString(), schedule.toString());
    }

    @Test
    void restApiV2RefusesAnAdditionalScheduleThatLacksItsTime() throws Exception {
        MockHttpServletResponse created = program.browser().api("POST", "/api/v2/synchronization", "admin", "Admin123!",
                "{\"sync\": {\"name\": \"daily\", \"table\": \"incident\", \"mirrorDbId\": " + program.endpointId("H2")
                        + ", \"columns\": [{\"name\": \"number\"}], \"scheduler\": {\"type\": \"MANUALLY\"},"
                        + " \"additionalSchedulers\": [{\"type\": \"DAILY\"}]}}");
        assertEquals(400, created.getStatus(), created.getContentAsString());
        // The error names the field "time" of the additional schedule.
        assertTrue(created.getContentAsString().contains("\"field\":\"time\""), created.getContentAsString());
    }

    /**
     * A status and a JSON error. The body must be exactly {"message":"..."} with a non-empty
     * message that holds no quote.
     */
    private static void assertJsonError(int status, MockHttpServletResponse response) throws Exception {
        assertEquals(status, response.getStatus(), response.getContentAsString());
        assertEquals("application/json", response.getContentType(), response.getContentAsString());
        assertTrue(response.getContentAsString().matches("\\{\"message\":\"[^\"]+\"}"), response.getContentAsString());
    }

    @Test
    void helpDocumentsUpdateSetAndSqlViewGenerator() throws Exception {
        ProgramBrowser browser = admin();
        assertEquals("help", view(browser.get("/help")));
        for (String document : new String[] {"UserManual", "AdministratorGuide", "RestApiGuide", "PerformanceApi", "DataViewer",
                "LordeTiaMonitorUserManual", "ServiceNowUpgrade", "ErrorCodes", "ReleaseNotes"}) {
            // Each help document is forwarded to /docs, and that file must exist under
            // src/main/webapp relative to the working directory.
            String forwarded = browser.get("/help/" + document + ".html").getForwardedUrl();
            assertEquals("/docs/" + document + ".html", forwarded);
            assertTrue(Files.isRegularFile(Path.of("src/main/webapp").resolve(forwarded.substring(1))), forwarded);
        }
        // A name that matches no known upgrade pair renders "notfound" with 404.
        MockHttpServletResponse unknownPair = browser.get("/help/ServiceNowUpgrade-A-To-B.html");
        assertEquals(404, unknownPair.getStatus());
        assertEquals("notfound", view(unknownPair));
        // The update set the program serves contains the path "/api/lordetia".
        assertTrue(browser.get("/update-set/LordeTiaPerformanceApi.xml").getContentAsString().contains("/api/lordetia"));

        // the create screens of a view synchronization generate its SQL view for the chosen endpoint
        browser.get("/synchronization/create");
        // The first create step of a view on the H2 endpoint leads on to the view settings.
        assertTrue(browser.post("/synchronization/create", "workflow", "REPLICATION", "resourceType", "VIEW", "dataFormat", "DATABASE_TABLE",
                "mirrorDbId", String.valueOf(program.endpointId("H2")), "selectedObject", "v_incident_caller", "action", "next")
                .getRedirectedUrl().endsWith("/synchronization/createView/settings"));
        browser.get("/synchronization/createView/settings");
        // The generateSqlView action redirects to the SQL page of the view "v_incident_caller".
        assertTrue(browser.post("/synchronization/createView/settings", browser.form("synchronizationSettingsForm", "action", "generateSqlView")).getRedirectedUrl()
                .endsWith("/synchronization/sqlView/v_incident_caller"));
        assertEquals("sqlView", view(browser.get("/synchronization/sqlView/v_incident_caller")));
        String sql = (String) browser.lastRequest.getAttribute("sql");
        // The generated SQL creates a view and names the table "sys_user".
        assertTrue(sql.contains("CREATE VIEW") && sql.contains("sys_user"), sql);
    }
}
