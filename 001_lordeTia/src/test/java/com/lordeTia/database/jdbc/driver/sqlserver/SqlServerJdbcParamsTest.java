/*
 * Tests the SQL Server parameter tweak and the URL parser of the Microsoft driver.
 * tweakJdbcUrlParams appends its parameters after the given ones, and the expected strings fix the
 * order they come in.
 */
package com.lordeTia.database.jdbc.driver.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.jdbc.DatabaseJdbcHelper;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The connection parameters a SQL Server mirror database gets from the Microsoft JDBC driver's URL
 * tweaks, and the parsing of such a URL back into the connection form.
 */
class SqlServerJdbcParamsTest {

    private final DatabaseJdbcHelper helper = new DatabaseJdbcHelper();

    @Test
    void windowsUserSignsInWithNtlmOfItsDomainAndTheDatabaseIsNamed() {
        // The part of CORP\mirror before the backslash becomes domain=CORP; databaseName comes
        // from the mirrordb argument and applicationName from LordeTia. With the fourth argument
        // empty, integratedSecurity and NTLM are appended last.
        String params = tweak("CORP\\mirror", ";encrypt=true", false, Optional.empty());

        assertEquals(";encrypt=true;domain=CORP;sendStringParametersAsUnicode=true;applicationName=LordeTia"
                + ";databaseName=mirrordb;integratedSecurity=true;authenticationScheme=NTLM", params);
    }

    @Test
    void windowsUserWithNtlmTurnedOffGetsNoNtlm() {
        // Only the fourth argument differs from tweak, Optional.of(false) instead of empty; the
        // two NTLM parameters disappear, and everything before them stays the same.
        String params = helper.tweakJdbcUrlParams(DatabaseDriver.MSSQL_MICROSOFT, "CORP\\mirror", ";encrypt=true", Optional.of(false),
                Optional.of(true), "dbo", "mirrordb", "", null, "LordeTia", Optional.empty(), Optional.empty(), false,
                DatabaseJdbcHelper.DatabaseType.MIRROR);

        assertEquals(";encrypt=true;domain=CORP;sendStringParametersAsUnicode=true;applicationName=LordeTia;databaseName=mirrordb", params);
    }

    @Test
    void urlIsParsedIntoServerInstancePortAndDatabase() {
        // In db1\SQL1:1433 the backslash separates the server from the instance, and the colon
        // gives the port; databaseName is read from the parameters after the semicolon.
        DatabaseConnectionInfo info = DatabaseDriver.MSSQL_MICROSOFT.getJdbcUrlParser()
                .parse(DatabaseDriver.MSSQL_MICROSOFT, "jdbc:sqlserver://db1\\SQL1:1433;databaseName=mirror;encrypt=true");

        assertEquals("db1", info.getServer());
        assertEquals("SQL1", info.getInstance());
        assertEquals("1433", info.getPort());
        assertEquals("mirror", info.getDatabase());
    }

    /**
     * Fixes every argument except the user, the given params, the jdbc types flag and the Azure
     * choice, leaving the fourth argument empty.
     */
    private String tweak(String user, String params, boolean useJdbcTypes, Optional<AzureAuthenticationChoice> azureAuthentication) {
        return helper.tweakJdbcUrlParams(DatabaseDriver.MSSQL_MICROSOFT, user, params, Optional.empty(), Optional.of(true),
                "dbo", "mirrordb", "", null, "LordeTia", Optional.empty(), azureAuthentication, useJdbcTypes,
                DatabaseJdbcHelper.DatabaseType.MIRROR);
    }
}
