/*
 * Prepares configuration before the main application starts. It reads the installation id, sets
 * the cluster node id and installation name, then boots a short-lived XML web context that is fed
 * the file properties. Inside that context it populates default properties and encrypts file and
 * database password properties. It then initializes the cluster node, publishes database-loaded
 * properties through PropertiesAccessorHolder, and runs backwards-compatibility steps before and
 * after loading properties. It returns the database properties plus the encoded field names of all
 * mirror databases, and the finally block closes the temporary context.
 */
package com.lordeTia.properties;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.dto.ResolvedProperties;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.security.PasswordEncryptorImpl;
import com.lordeTia.service.cluster.ClusterNodeInitializer;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutorImpl;
import com.lordeTia.system.installation.ClusterNodeId;
import com.lordeTia.system.installation.Installation;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.system.properties.PropertiesAccessorHolder;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.util.context.FilePropertiesEncryptor;

import jakarta.servlet.ServletContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class BeforeInitContextLoader {

    private static final Logger logger = LoggerFactory.getLogger(BeforeInitContextLoader.class);

    public ResolvedProperties runFlywayPopulateDefaultPropertiesAndLoadDbProperties(
        final Map<String, Object> fileProperties, final ServletContext servletContext)
    {
        final InstallationId installationId = new InstallationId();
        final byte[] installationIdContent = installationId.read();
        logger.info("Installation ID: {}", installationId.obfuscated());

        final String clusterId = new ClusterNodeId().init();

        final String installationName = Installation.getName(fileProperties);
        // The name is stored before the context is created and is later passed to the cluster node
        // initializer.
        Installation.setName(installationName);
        logger.info("Installation name: {}", installationName);

        logger.info("Creating a new context to run Flyway and properties initialization.");
        final String[] cfgLocation = new String [] {"classpath:lordeTia-flyway.xml"};
        final XmlWebApplicationContext appContext = new XmlWebApplicationContext();
        appContext.setServletContext(servletContext);
        appContext.setConfigLocations(cfgLocation);
        final ConfigurableEnvironment flywayEnv = appContext.getEnvironment();
        // File properties are added before refresh, so beans resolved during refresh can read
        // them. Being last, they lose to any earlier source with the same key.
        flywayEnv
                .getPropertySources()
                .addLast(new MapPropertySource("configDbProperties", fileProperties));
        appContext.refresh();
        // Everything from here on uses the refreshed context. The finally block closes it even if
        // a step throws.
        try {

        // Runs at the BEFORE_PROPERTIES_LOADED point, ahead of default population and encryption.
        new BackwardsCompatibilityExecutorImpl(appContext).run(BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED);

        final DefaultPropertiesLoader defaultPropertiesLoader = appContext.getBean(DefaultPropertiesLoader.class);
        defaultPropertiesLoader.populateProperties(fileProperties);

        final FilePropertiesEncryptor filePropertiesEncryptor = new FilePropertiesEncryptor(
                new PasswordEncryptorImpl(installationIdContent)
        );
        final MirrorDbDao mirrorDbDao = appContext.getBean(MirrorDbDao.class);
        // File properties are read through the environment that already holds them as its last
        // source.
        filePropertiesEncryptor.encryptFileProperties(new PropertiesAccessorImpl(flywayEnv), mirrorDbDao);
        defaultPropertiesLoader.encryptDatabasePasswordFields();

        final ConfigService configService = appContext.getBean(ConfigService.class);

        final ClusterNodeInitializer clusterNodeInitializer = appContext.getBean(ClusterNodeInitializer.class);
        clusterNodeInitializer.init(clusterId, installationName);

        // Database properties are added first, so they override the system properties and
        // environment variables that a StandardEnvironment already holds.
        final StandardEnvironment env = new StandardEnvironment();
        env
                .getPropertySources()
                .addFirst(
                        new MapPropertySource(
                                "configDbProperties", Collections.unmodifiableMap(configService.loadPropertiesFromDatabaseAsMap())
                        )
                );

        // The accessor is set before the second compatibility run, so that run sees the
        // database-backed properties.
        appContext.getBean(PropertiesAccessorHolder.class).setPropertiesAccessor(new PropertiesAccessorImpl(env));
        new BackwardsCompatibilityExecutorImpl(appContext).run(BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED);

        // Loaded again after the compatibility steps, which can change stored values (see
        // DbReadBatchSizeBackwardCompatibility), so the result includes those changes.
        final Map<String, String> dbProperties = configService.loadPropertiesFromDatabaseAsMap();
        logger.info("Successfully loaded all properties from database.");

        // Covers every mirror database the DAO returns.
        final List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);

        return new ResolvedProperties(dbProperties, encodedFields);
        } finally {
            appContext.close();
        }
    }
}
