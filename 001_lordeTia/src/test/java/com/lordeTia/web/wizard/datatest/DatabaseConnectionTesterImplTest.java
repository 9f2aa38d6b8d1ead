package com.lordeTia.web.wizard.datatest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lordeTia.database.cmd.DatabaseTester;
import com.lordeTia.web.wizard.validation.NoopDatabaseValidatorProvider;

import java.net.URI;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The connection test of a PostgreSQL and a MariaDB data endpoint with a wrong password, on the databases .ci/run
 * gives (each skipped when its LORDETIA_TEST_*_URL is not set): the driver's refusal, beneath the pool's exceptions,
 * reaches the testers' checks, so the connection step counts the server's answer as reached and the log-in step fails
 * with the program's own message.
 */
class DatabaseConnectionTesterImplTest {

    @Test
    void aWrongPasswordReachesTheServerAndFailsTheLogIn() {
        String pgUrl = System.getenv("LORDETIA_TEST_PG_URL");
        String mariaDbUrl = System.getenv("LORDETIA_TEST_MARIADB_URL");
        assumeTrue(pgUrl != null || mariaDbUrl != null, "no PostgreSQL or MariaDB to test on");
        // joined as the command-line tester (database/cmd/DatabaseTester) joins it
        DatabaseConnectionTesterImpl tester = new DatabaseConnectionTesterImpl();
        tester.setDatabaseInfoProvider(ReflectionTestUtils.invokeMethod(DatabaseTester.class, "createDatabaseInfoProvider"));
        tester.setWebMessageAccessor(ReflectionTestUtils.invokeMethod(DatabaseTester.class, "createMessageSourceAccessor"));
        tester.setDatabaseValidatorProvider(new NoopDatabaseValidatorProvider());
        if (pgUrl != null) {
            assertRefused(tester.test(connectionInfo("POSTGRES", pgUrl, System.getenv("LORDETIA_TEST_PG_USER"), null)));
        }
        if (mariaDbUrl != null) {
            assertRefused(tester.test(connectionInfo("MYSQL", mariaDbUrl, System.getenv("LORDETIA_TEST_MARIADB_USER"), "?permitMysqlScheme")));
        }
    }

    private static void assertRefused(TestChecklist checklist) {
        Map<String, TestResultType> results = checklist.getSteps().stream()
                .collect(Collectors.toMap(TestStep::getName, step -> step.getResult().getType()));
        assertEquals(TestResultType.SUCCESS, results.get("connection"), checklist.toString());
        assertEquals(TestResultType.ERROR, results.get("loggingIn"), checklist.toString());
        assertEquals("The database refused the user name or password.", checklist.getSteps().stream()
                .filter(step -> step.getName().equals("loggingIn")).findFirst().orElseThrow().getResult().getMessage());
    }

    private static DatabaseConnectionInfo connectionInfo(String type, String jdbcUrl, String user, String urlParams) {
        URI uri = URI.create(jdbcUrl.substring("jdbc:".length()));
        DatabaseConnectionInfo info = new DatabaseConnectionInfo();
        info.setType(type);
        info.setServer(uri.getHost());
        info.setPort(String.valueOf(uri.getPort()));
        info.setDatabase(uri.getPath().substring(1));
        info.setSchema("public");
        info.setUsername(user);
        info.setPassword("not-the-password");
        info.setJdbcUrlParams(urlParams);
        return info;
    }
}
