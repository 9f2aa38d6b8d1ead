/*
 * Command-line check of a database connection. main turns positional arguments into a
 * DatabaseConnectionInfo, builds the driver-class map, the message accessor and a single static
 * mirror database, wires them into DatabaseConnectionTesterImpl, and runs its checklist. Each step
 * is printed to stdout and logged as a numbered line, and the JVM exits with 0 only when every
 * step succeeded, otherwise with 1. The static logger is assigned at the start of main, and the
 * helper methods log through it, so they must run only after that assignment. Driver settings come
 * from the lordeTia_db.properties classpath resource, read by loadDbProperties.
 */
package com.lordeTia.database.cmd;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseInfoProviderImpl;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.mirrordb.MirrorDatabaseInfoOnlyWrapper;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabasesStatic;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.util.LogoLogger;
import com.lordeTia.web.message.WebMessageAccessor;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionTesterImpl;
import com.lordeTia.web.wizard.datatest.TestChecklist;
import com.lordeTia.web.wizard.datatest.TestResultType;
import com.lordeTia.web.wizard.datatest.TestStep;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.validation.NoopDatabaseValidatorProvider;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class DatabaseTester {
    /**
     * Null until main assigns it; createDatabaseConnectionInfo and loadDbProperties log through
     * it.
     */
    static private Logger logger = null;

    /**
     * Any exception from setup or testing lands in the catch, which prints a cause chain and exits
     * with 1. That includes the ArrayIndexOutOfBoundsException thrown when fewer than 12 arguments
     * are given.
     */
    static void main(String[] args) {
        try {
            logger = LoggerFactory.getLogger(DatabaseTester.class);
            new LogoLogger().logLogo();
            logger.info("Initializing Database Tester.");
            DatabaseConnectionInfo connectionInfo = createDatabaseConnectionInfo(args);
            DatabaseInfoProviderImpl dbInfoProvider = createDatabaseInfoProvider();
            WebMessageAccessor webMessageAccessor = createMessageSourceAccessor();
            MirrorDatabasesStatic mirrorDatabases = createMirrorDatabases(connectionInfo.getType());

            DatabaseConnectionTesterImpl tester = new DatabaseConnectionTesterImpl();
            tester.setDatabaseInfoProvider(dbInfoProvider);
            tester.setWebMessageAccessor(webMessageAccessor);
            tester.setDatabaseValidatorProvider(new NoopDatabaseValidatorProvider());
            tester.setMirrorDatabases(mirrorDatabases);

            logger.info("Testing connection.");
            TestChecklist checklist = tester.test(connectionInfo);
            // Any step whose type is not SUCCESS clears this flag, a WARNING included, so only an
            // all-SUCCESS checklist yields exit code 0.
            boolean allSuccess = true;
            int stepNumber = 1;
            for (TestStep step : checklist.getSteps()) {
                if (TestResultType.SUCCESS != step.getResult().getType()) {
                    allSuccess = false;
                }
                String explanation = "";
                if (step.getResult().getMessage() != null) {
                    explanation = " ("+step.getResult().getMessage()+")";
                }
                String icon;
                if(TestResultType.SUCCESS == step.getResult().getType()) {
                    icon = " [OK]";
                } else if(TestResultType.WARNING == step.getResult().getType()) {
                    icon = " [WARNING]";
                } else if(TestResultType.ERROR == step.getResult().getType()) {
                    icon = " [FAILED]";
                } else {
                    icon = " [NOT TESTED]";
                }
                // Example: a third step with message "m" and a WARNING result with message "w"
                // prints "3. m (w) [WARNING]". Without a result message the parenthesised part is
                // omitted.
                String result = stepNumber+". "+step.getMessage() +  explanation + icon;
                System.out.println(result);
                logger.info(result);
                stepNumber++;
            }

            if (allSuccess) {
                logger.info("Closing DatabasesTester. Result: 0 (success)");
                System.exit(0);
            } else {
                logger.info("Closing DatabasesTester. Result: 1 (failure)");
                System.exit(1);
            }
        }  catch (Exception e){
            logger.error("Failed to test DB  connection.", e);
            // Walks the cause chain, appending SimpleName(message); for each exception. A
            // RuntimeException wrapping an IOException "x" gives
            // "RuntimeException(java.io.IOException: x); IOException(x); ". An exception without a
            // message gets [[no message]] instead.
            StringBuilder message = new StringBuilder("\n\nDebug message: ");
            Throwable currentException = e;
            while (currentException != null) {
                message.append(currentException.getClass().getSimpleName());
                if (currentException.getMessage() != null) {
                    message.append("(");
                    message.append(currentException.getMessage());
                    message.append(")");
                } else {
                    message.append("[[no message]]");
                }
                message.append("; ");
                currentException = currentException.getCause();
            }
            logger.info("Closing DatabasesTester. Result: 1 (failure) - {}", message);
            System.out.println(message);
            System.exit(1);
        }

    }

    /**
     * Needs at least 12 arguments, at indexes 0 to 11. Index 12 is optional and, when it holds
     * exactly "true", lowers the MSSQL connect timeout. The endpoint type and database id are
     * fixed rather than read from the arguments.
     */
    static private DatabaseConnectionInfo createDatabaseConnectionInfo(String[] args) {
        DatabaseConnectionInfo connectionInfo = new DatabaseConnectionInfo();
        // The upper-cased type is what DatabaseDriver.find, FormDatabaseType.getByCode and
        // DatabaseType.getByCode later receive.
        connectionInfo.setType(args[0].toUpperCase()); // type
        connectionInfo.setServer(args[1]); // host
        connectionInfo.setPort(args[2]); // port
        connectionInfo.setDatabase(args[3]); // database
        connectionInfo.setUsername(args[4]); // username
        connectionInfo.setPassword(args[5]); // password
        connectionInfo.setSid(args[6]); // sid
        connectionInfo.setService(args[7]); // service
        connectionInfo.setSchema(args[8]); // schema
        connectionInfo.setInstance(args[9]); // instance
        connectionInfo.setUseSsl(args[10]);
        connectionInfo.setDatabaseDriver(args[11]); // database driver

        connectionInfo.setEndpointType(EndpointType.DATABASE.getCode());
        connectionInfo.setDatabaseId("1");

        // Only the exact lower-case string "true" enables it; "TRUE" or a missing 13th argument
        // leaves it false.
        boolean lowerTimeout = args.length >= 13 && args[12] != null && "true".equals(args[12]);
        logger.info("Lower timeout: {}", lowerTimeout);
        Properties dbConfigProperties = loadDbProperties();
        // The driver's code selects two keys in the properties file: config.<code>.jdbc.url.param
        // for the URL parameters, and dbDriver.<code>.connectTimeoutPropertyName, which defaults
        // to empty.
        DatabaseDriver databaseDriver = DatabaseDriver.find(connectionInfo.getType(), connectionInfo.getDatabaseDriver());
        String jdbcUrlParams = dbConfigProperties.getProperty("config."+databaseDriver.getCode()+".jdbc.url.param");
        String connectTimeoutProperty = dbConfigProperties.getProperty("dbDriver."+databaseDriver.getCode()+".connectTimeoutPropertyName", "");

        logger.info("Driver: {}", databaseDriver);
        // For the Microsoft MSSQL driver, a non-empty timeout property name becomes name=10 with
        // the lower timeout, or name=60 otherwise, and is appended after a semicolon. For example,
        // params "a" with name "t" and the lower timeout give "a;t=10". An empty name appends only
        // the bare semicolon.
        if(databaseDriver == DatabaseDriver.MSSQL_MICROSOFT) {
            // setup connect timeout for MSSQL
            String additionalParams = Stream.of(connectTimeoutProperty)
                    .filter(Objects::nonNull)
                    .filter(it -> !it.isEmpty())
                    .map(it -> it + "="+(lowerTimeout? "10" : "60"))
                    .collect(Collectors.joining(";"));
            jdbcUrlParams = jdbcUrlParams+";"+additionalParams;
            logger.info("{}", additionalParams);
            logger.info("{}", jdbcUrlParams);
        }

        connectionInfo.setJdbcUrlParams(jdbcUrlParams);
        // Runs after setJdbcUrlParams because it extends the params just stored.
        setupMySqlLogging(connectionInfo);
        return connectionInfo;
    }
    /**
     * Acts only on a type code that FormDatabaseType knows and whose getTypeEnum is MYSQL.
     * Existing params get "&logger=com.mysql.cj.log.Slf4JLogger" appended, so "?a=1" becomes
     * "?a=1&logger=com.mysql.cj.log.Slf4JLogger". Null or empty params become
     * "?logger=com.mysql.cj.log.Slf4JLogger".
     */
    private static void setupMySqlLogging(DatabaseConnectionInfo connectionInfo) {
        if(FormDatabaseType.getByCode(connectionInfo.getType()) != null) {
            if(connectionInfo.getTypeEnum() == FormDatabaseType.MYSQL) {
                // add logging configuration for cj driver
                String newJdbcParams;
                if(connectionInfo.getJdbcUrlParams() != null && !"".equals(connectionInfo.getJdbcUrlParams())) {
                    newJdbcParams = connectionInfo.getJdbcUrlParams()+"&";
                } else {
                    newJdbcParams = "?";
                }
                newJdbcParams = newJdbcParams+"logger=com.mysql.cj.log.Slf4JLogger";
                connectionInfo.setJdbcUrlParams(newJdbcParams);
            }
        }
    }

    /**
     * Builds one entry per DatabaseDriver value from dbDriver.<code>.driverClassName. A driver
     * without that key is stored with a null class name, which HashMap accepts.
     */
    static private DatabaseInfoProviderImpl createDatabaseInfoProvider() {
        Properties properties = loadDbProperties();

        Map<DatabaseDriver, String> driverClasses = new HashMap<>();
        for(DatabaseDriver databaseDriver : DatabaseDriver.values()) {
            driverClasses.
                    put(databaseDriver,
                            properties.getProperty("dbDriver."+databaseDriver.getCode()+".driverClassName")
                    );
        }

        DatabaseInfoProviderImpl dbInfoProvider = new DatabaseInfoProviderImpl();
        dbInfoProvider.setDriverClasses(driverClasses);
        return dbInfoProvider;
    }

    /**
     * Reads the file afresh on each call; it runs once for the connection info and once for the
     * driver map. If the resource is missing, getResourceAsStream returns null and Properties.load
     * throws. Any failure is printed, logged and rethrown as a RuntimeException, which main's
     * catch turns into exit code 1.
     */
    static private Properties loadDbProperties() {
        try {
            Properties properties = new Properties();
            try (InputStream in = DatabaseTester.class.getResourceAsStream("/lordeTia_db.properties")) {
                properties.load(in);
            }
            return properties;
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            logger.error("Failed to load properties from lordeTia_db.properties: {}", errors);
            System.out.println(errors);
            throw new RuntimeException(e);
        }
    }

    /**
     * Messages are read from classpath:/messages/application in UTF-8 and resolved in English. A
     * cache time of -1 keeps loaded bundles forever. alwaysUseMessageFormat sends even
     * argument-less messages through MessageFormat, so single quotes in them act as escapes.
     */
    static private WebMessageAccessor createMessageSourceAccessor() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        messageSource.setBasename("classpath:/messages/application");
        messageSource.setCacheSeconds(-1);
        messageSource.setDefaultEncoding(StandardCharsets.UTF_8.toString());
        messageSource.setAlwaysUseMessageFormat(true);

        MessageSourceAccessor messageSourceAccessor = new MessageSourceAccessor(messageSource, Locale.ENGLISH);
        return new WebMessageAccessor(messageSourceAccessor);
    }

    /**
     * Provides a single mirror database with id 1, whose database type is looked up from the same
     * upper-cased type string. It is wrapped in MirrorDatabaseInfoOnlyWrapper and handed to
     * MirrorDatabasesStatic.
     */
    static private MirrorDatabasesStatic createMirrorDatabases(String type) {
        MirrorDbInfo mirrorDbInfo = new MirrorDbInfo(1L, "Windows Installer", true, DatabaseType.getByCode(type), EndpointType.DATABASE);
        MirrorDatabaseWrapper mirrorDatabaseWrapper = new MirrorDatabaseInfoOnlyWrapper(mirrorDbInfo);
        return new MirrorDatabasesStatic(mirrorDatabaseWrapper);
    }
}
