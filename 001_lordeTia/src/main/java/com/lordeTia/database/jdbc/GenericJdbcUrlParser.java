/*
 * Reads a JDBC URL back into a DatabaseConnectionInfo holding the driver's type and code, database
 * name, server, port and, for MSSQL, the instance. Three fixed in-memory H2 URLs return early with
 * only a database name. Any other URL has its jdbc: and sub-protocol tokens stripped so
 * java.net.URI can parse it, with spaces escaped as %20 before parsing and restored afterwards.
 * Server and port come from the URI when it yields a host, otherwise from regular expressions run
 * over the raw URL; supports() decides by prefix which URLs this parser accepts.
 */
package com.lordeTia.database.jdbc;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public class GenericJdbcUrlParser implements JdbcUrlParser {

    @Override
    public DatabaseConnectionInfo parse(DatabaseDriver databaseDriver, String jdbcUrl) {

        DatabaseConnectionInfo info = new DatabaseConnectionInfo();

        info.setType(databaseDriver.getDatabaseType().getCode());
        info.setDatabaseDriver(databaseDriver.getCode());

        // Case-insensitive exact matches; these storage URLs hold no host or port, so server, port
        // and instance stay unset.
        if (jdbcUrl.equalsIgnoreCase("jdbc:h2:mem:s3")) {
            info.setDatabase("s3");
            return info;
        } else if (jdbcUrl.equalsIgnoreCase("jdbc:h2:mem:azure_storage")) {
            info.setDatabase("azure_storage");
            return info;
        } else if (jdbcUrl.equalsIgnoreCase("jdbc:h2:mem:gcp_storage")) {
            info.setDatabase("gcp_storage");
            return info;
        }

        final String url;

        if (jdbcUrl.startsWith("jdbc:mysql:aws")) {
            url = jdbcUrl.replaceFirst("jdbc:", "")
                    .replaceFirst("aws:", "");
        } else {
            url = jdbcUrl.replace("jdbc:", "")
                    .replace("jtds:", "")
                    .replace("aws-wrapper:", "");
        }
        // URI.create throws IllegalArgumentException on a syntax error, which a raw space would
        // cause.
        URI uri = URI.create(Utils.encodeSpace(url));

        info.setDatabase(Utils.decodeSpace(getDatabaseName(uri)));
        // The raw URL is passed as well, for the regex fallback used when URI finds no
        // server-based host, for example a host name containing an underscore.
        info.setServer(Utils.extractHost(uri, jdbcUrl));

        Integer port = Utils.extractPort(uri, jdbcUrl);
        // A missing or non-positive port is stored as an empty string, never null.
        info.setPort(port != null && port > 0 ? port.toString() : "");

        // Instance is only parsed for MSSQL
        if (DatabaseType.MSSQL.getCode().equals(info.getType())) {

            info.setInstance(Utils.decodeSpace(getInstance(uri)));
        }

        return info;
    }

    /**
     * For path "/db;instance=x" the ';' is at index 3; splitting ";instance=x" yields an empty
     * chunk and then "instance=x", so "x" is returned. With no ';' or no such chunk, the result is
     * empty.
     */
    private String getInstance(URI uri) {

        if (uri.getPath() == null) {
            return "";
        }

        String path = uri.getPath();
        int idx = path.indexOf(';');

        if (idx > 0) {

            String[] chunks = path.substring(idx).split(";");
            for (String chunk : chunks) {

                if (chunk != null && chunk.startsWith("instance=")) {
                    return chunk.replace("instance=", "");
                }
            }
        }

        return "";
    }

    /**
     * Drops every '/' and then everything from the first ';', so "/db;instance=x" gives "db".
     */
    private String getDatabaseName(URI uri) {

        if (uri.getPath() == null) {
            return "";
        }

        return uri.getPath().replace("/", "")
                .replaceFirst(";.*", "");
    }

    @Override
    public boolean supports(String jdbcUrl) {

        if (jdbcUrl == null) {
            return false;
        }

        // Prefix test only, and case-sensitive, unlike the equalsIgnoreCase checks in parse.
        return jdbcUrl.startsWith("jdbc:h2")
                || jdbcUrl.startsWith("jdbc:mysql")
                || jdbcUrl.startsWith("jdbc:mysql:aws")
                || jdbcUrl.startsWith("jdbc:aws-wrapper:mariadb")
                || jdbcUrl.startsWith("jdbc:jtds:sqlserver")
                ||jdbcUrl.startsWith("jdbc:postgresql")
                || jdbcUrl.startsWith("jdbc:aws-wrapper:postgresql")
                || jdbcUrl.startsWith("jdbc:snowflake")
                ;
    }

    public static final class Utils {

        private Utils() {
        }

        public static String encodeSpace(String url) {
            if (url == null) {
                return null;
            }
            return url.replace(" ", "%20");
        }

        public static String decodeSpace(String str) {
            if (str == null) {
                return null;
            }
            return str.replace("%20", " ");
        }

        public static String extractHost(URI uri, String jdbcUrl) {

            if (uri.getHost() != null) {
                return uri.getHost();
            }

            Pattern p = Pattern.compile(".*://([\\w.]*)([:/].*)?");

            Matcher matcher = p.matcher(jdbcUrl);
            if (matcher.find()) {
                return decodeSpace(matcher.group(1));
            }

            return null;
        }

        public static Integer extractPort(URI uri, String jdbcUrl) {

            if (uri.getHost() != null) {
                return uri.getPort() >= 0 ? uri.getPort() : null;
            }

            Pattern p = Pattern.compile(".*://[\\w.]*:(\\d+)([/].*)?");

            Matcher matcher = p.matcher(jdbcUrl);
            if (matcher.find()) {

                String portString = matcher.group(1);
                if (NumberUtils.isCreatable(portString)) {
                    return Integer.parseInt(portString);
                }

            }

            return null;
        }
    }


}
