/*
 * Extracts the server, port and service name or SID from an Oracle JDBC URL into a
 * DatabaseConnectionInfo. It splits the URL on colons and slashes and reads the last three chunks
 * as host, port and service/SID. Whether the last chunk is a service or a SID is decided by the
 * character just before it.
 */
package com.lordeTia.database.jdbc.driver.oracle;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.jdbc.JdbcUrlParser;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

public class OracleJdbcUrlParser implements JdbcUrlParser {

    @Override
    public DatabaseConnectionInfo parse(DatabaseDriver databaseDriver, String jdbcUrl) {
        if (!supports(jdbcUrl)) {
            throw new IllegalStateException("Cannot parse JDBC URL with this parser.");
        }

        // For jdbc:oracle:thin:@db1:1521/ORCL the chunks end in @db1, 1521, ORCL, and for
        // jdbc:oracle:thin:@db1:1521:XE they end in @db1, 1521, XE.
        final var chunks = jdbcUrl.split("[:/]");
        final int lastIdx = chunks.length - 1;

        String server = chunks[lastIdx - 2];
        // The leading @ of the thin-driver syntax is stripped so only the host name remains.
        if (server != null && server.startsWith("@")) {
            server = server.substring(1);
        }

        final DatabaseConnectionInfo info = new DatabaseConnectionInfo();
        info.setType(DatabaseType.ORACLE.getCode());
        info.setServer(server);
        info.setPort(chunks[lastIdx - 1]);

        final var serviceOrSid = chunks[lastIdx];
        // The regex removes everything up to and including the colon after the host. For the first
        // example the remainder is 1521/ORCL, so the character before ORCL is '/' and ORCL becomes
        // the service. For 1521:XE that character is ':' and XE becomes the SID.
        final String jdbcUrlWithoutServer = jdbcUrl.replaceFirst("jdbc:oracle:[^:]+:@[^:]+:", "");
        // The service or SID is the last chunk, so look for its last occurrence
        final int serviceOrSidPosition = jdbcUrlWithoutServer.lastIndexOf(serviceOrSid);
        final char characterBeforeServiceOrSid = jdbcUrlWithoutServer.charAt(serviceOrSidPosition - 1);

        if (characterBeforeServiceOrSid == '/') {
            info.setService(serviceOrSid);
        } else {
            info.setSid(serviceOrSid);
        }

        return info;
    }

    @Override
    public boolean supports(String jdbcUrl) {
        return (jdbcUrl != null && jdbcUrl.startsWith("jdbc:oracle"));
    }
}
