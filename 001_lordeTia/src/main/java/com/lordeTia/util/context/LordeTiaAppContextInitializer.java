/*
 * Prepares the Spring environment before the root web context is refreshed. Properties read from
 * files go, with the servlet context, to BeforeInitContextLoader, which returns database
 * properties plus the keys whose values are encrypted. The two sets are merged, the listed keys
 * are decrypted, and the result is installed as the highest-precedence property source named
 * dbproperties. Profiles are then chosen from the merged values: wizard while setup is unfinished,
 * plus any named in spring.additional_profiles.active, before servlet cookie settings are applied.
 */
package com.lordeTia.util.context;

import com.lordeTia.dto.ResolvedProperties;
import com.lordeTia.properties.BeforeInitContextLoader;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.security.PasswordEncryptorImpl;
import com.lordeTia.system.installation.InstallationId;
import com.lordeTia.system.properties.PropertiesAccessorImpl;

import jakarta.servlet.ServletContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class LordeTiaAppContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private final Logger logger = LoggerFactory.getLogger(LordeTiaAppContextInitializer.class);
    public static final String DB_PROPERTY_SOURCE_NAME = "dbproperties";
    private static final String MIRROR_DB_TYPE_DEFAULT = "h2";

    private final BeforeInitContextLoader beforeInitContextLoader;

    private final FilePropertiesLoader filePropertiesLoader;

    private final PasswordEncryptor passwordEncryptor;

    /**
     * Builds its own collaborators; the encryptor is keyed with the value InstallationId reads at
     * construction time.
     */
    public LordeTiaAppContextInitializer() {
        this.beforeInitContextLoader = new BeforeInitContextLoader();
        this.filePropertiesLoader = new FilePropertiesLoader();
        this.passwordEncryptor = new PasswordEncryptorImpl(new InstallationId().read());
    }

    public LordeTiaAppContextInitializer(BeforeInitContextLoader beforeInitContextLoader,
                                           FilePropertiesLoader filePropertiesLoader,
                                           PasswordEncryptor passwordEncryptor) {

        this.beforeInitContextLoader = beforeInitContextLoader;
        this.filePropertiesLoader = filePropertiesLoader;
        this.passwordEncryptor = passwordEncryptor;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        //Hibernate slf4j logging
        System.setProperty("org.jboss.logging.provider", "slf4j");
        final ConfigurableEnvironment environment = applicationContext.getEnvironment();

        final Map<String, Object> allFileProperties = this.filePropertiesLoader.loadPropertiesFromFiles(new PropertiesAccessorImpl(environment));

        // The cast requires a WebApplicationContext; any other context type fails here with
        // ClassCastException.
        final ServletContext servletContext = ((WebApplicationContext) applicationContext).getServletContext();
        final ResolvedProperties resolvedProperties = this.beforeInitContextLoader.runFlywayPopulateDefaultPropertiesAndLoadDbProperties(allFileProperties, servletContext);
        final Map<String,String> dbProperties = resolvedProperties.properties();
        final String mirrorDbType = dbProperties.get("mirror.db.type");

        // A missing or empty mirror.db.type is stored into the database map as h2 before merging.
        if(mirrorDbType == null || "".equals(mirrorDbType)) {
            this.logger.info("Could not find '{}'. Using default value '{}'", "mirror.db.type", MIRROR_DB_TYPE_DEFAULT);
            dbProperties.put("mirror.db.type", MIRROR_DB_TYPE_DEFAULT);
        }

        // File values are copied in after database values, so a file wins on a shared key:
        // mirror.db.type=postgres in a file replaces even the h2 default written above.
        final Map<String, Object> allProperties = new HashMap<>(dbProperties);
        allProperties.putAll(allFileProperties);
        // Decryption runs on the merged map, so when an encrypted key is also set in a file, the
        // file value is the one decrypted.
        decryptEncryptedProperties(allProperties, resolvedProperties.keysOfEncryptedProperties());

        // addFirst puts this source ahead of every existing one, so these values override system
        // properties and environment variables with the same keys.
        environment.getPropertySources().addFirst(new MapPropertySource(DB_PROPERTY_SOURCE_NAME, allProperties));


        // parseBoolean gives true only for the text true in any case; an absent, empty or other
        // value activates the wizard profile.
        if (!Boolean.parseBoolean((String) allProperties.get("wizard.finished"))) {
            environment.addActiveProfile("wizard");
            this.logger.info("Activated profile '{}' because configuration wizard is not finished.", "wizard");
        } else {
            logMirrorDbType(allProperties.get("mirror.db.type"));
        }

        // Runs after the new source is installed, so the additional profile list may itself come
        // from file or database properties.
        activateAdditionalProfiles(environment);
        ServletCookieConfigurator.configure(applicationContext, environment);
        logger.info("Finished initialization before initializing Spring root context.");
    }

    private void decryptEncryptedProperties(Map<String, Object> allProperties,
                                            List<String> keysOfEncryptedProperties) {

        // Each listed key's value is replaced by its decryption; the key is passed to the
        // encryptor along with the ciphertext.
        for(String passwordKey : keysOfEncryptedProperties) {
            final String password = (String) allProperties.get(passwordKey);
            allProperties.put(passwordKey, this.passwordEncryptor.decrypt(password, passwordKey));
        }
    }

    private void activateAdditionalProfiles(ConfigurableEnvironment environment) {
        final String additionalProfiles = environment.getProperty("spring.additional_profiles.active");

        if(StringUtils.hasLength(additionalProfiles)) {
            // Chunks are trimmed, so "a, b" activates "a" and "b".
            final String[] chunks = additionalProfiles.split(",");

            // String.split drops trailing empty pieces, so a,b, activates only a and b.
            for(String chunk : chunks) {
                this.logger.info("Activating additional Spring profile: {}", chunk.trim());
                environment.addActiveProfile(chunk.trim());
            }
        }
    }

    private void logMirrorDbType(Object mirrorDbType) {
        if (mirrorDbType == null) {
            this.logger.error("Mirror database type couldn't be added into the environment property sources: 'mirror.db.type' not defined.");
        } else {
            this.logger.info("Mirror database type '{}' was added into the environment property sources", mirrorDbType);
        }
    }


}
