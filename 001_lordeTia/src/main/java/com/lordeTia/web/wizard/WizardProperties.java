/*
 * Builds the setup wizard's form data from a classpath properties file so the wizard can be
 * completed without user input. asWizardDataStore loads the file once and hands the same
 * Properties and a fresh WizardDataStore to each init method. Each init method creates one form,
 * fills it from keys and fixed defaults, and stores it. The endpoint step also resolves display
 * names through the injected message source and the data directory from a JVM system property. An
 * exception in any step aborts the whole build.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.LicenseForm;
import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UserForm;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Class that configures LordeTia from properties file.
 */
public class WizardProperties {
    /**
     * Turns a database type code into the endpoint display name, using keys of the form
     * application.database.<code>.name; only the endpoint step uses it.
     */
    private final MessageSourceAccessor messageSourceAccessor;

    public WizardProperties(MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

    /**
     * Loads classpath wizard.properties and builds every wizard form from it. Any failure, checked
     * or unchecked, is wrapped in one LordeTiaException. This includes a missing resource, a
     * missing fileSystem.type or an unknown enum name.
     */
    public WizardDataStore asWizardDataStore() {
        Resource resource = new DefaultResourceLoader().getResource("classpath:wizard.properties");
        // Try-with-resources closes the stream even when a later init step throws.
        try (InputStream inputStream = resource.getInputStream()) {

            Properties properties = new Properties();
            // Keys absent from the file come back as null from getProperty, so the matching form
            // fields are set to null instead of failing here.
            properties.load(inputStream);

            WizardDataStore wizardDataStore = new WizardDataStore();
            initLicenseForm(properties, wizardDataStore);
            initServiceNowForm(properties, wizardDataStore);
            initEndpointForm(properties, wizardDataStore);
            initUserForm(properties, wizardDataStore);
            initNotificationForm(wizardDataStore);
            return wizardDataStore;
        } catch (Exception e) {
            throw new LordeTiaException("Failed to initialize LordeTia.", e);
        }
    }

    private void initLicenseForm(Properties properties, WizardDataStore dataStore) {
        dataStore.setLicenseForm(new LicenseForm());
        dataStore.getLicenseForm().setLicenseKey(properties.getProperty("license.key"));
    }

    private void initServiceNowForm(Properties properties, WizardDataStore dataStore) {
        dataStore.setServiceNowForm(new ServiceNowForm());
        String host = properties.getProperty("serviceNow.host");
        String user = properties.getProperty("serviceNow.user");
        String password = properties.getProperty("serviceNow.password");

        ServiceNowForm serviceNowForm = dataStore.getServiceNowForm();

        serviceNowForm.setInstance(host);
        // Protocol, BASIC auth, PERFORMANCE API type and the disabled proxy are fixed values; only
        // host, user and password come from the file.
        serviceNowForm.setProtocol("https");
        serviceNowForm.setAuthType(AuthType.BASIC);
        serviceNowForm.setApiType(ApiType.PERFORMANCE);
        serviceNowForm.setUsername(user);
        serviceNowForm.setPassword(password);
        serviceNowForm.setProxyEnabled(false);
    }


    public void initEndpointForm(Properties properties, WizardDataStore dataStore) {
        EndpointForms endpointForms = new EndpointForms();
        dataStore.setEndpointForms(endpointForms);

        EndpointForm endpointForm = new EndpointForm();
        // The first form is added before the type check, so when database.type maps to H2 or to
        // null the list still holds this one blank form and no file-system endpoint is created.
        endpointForms.getEndpointFormList().add(endpointForm);

        FormDatabaseType type = FormDatabaseType.getByCode(properties.getProperty("database.type"));
        String server = properties.getProperty("database.server");
        String port = properties.getProperty("database.port");
        String schema = properties.getProperty("database.schema");
        String database = properties.getProperty("database.database");
        String user = properties.getProperty("database.user");
        String password = properties.getProperty("database.password");
        // Tri-state: null when the key is absent, otherwise true only for the text true in any
        // case.
        Boolean useUnicode = getBoolean("database.useUnicode", properties);
        Boolean requireSsl = getBoolean("database.requireSsl", properties);

        if (type == FormDatabaseType.H2 || type == null) return;

        endpointForm.setEndpointType(EndpointType.DATABASE);
        // For a type with code x the alias is read from application.database.x.name; Spring's
        // accessor throws when no such message exists, and the caller wraps that failure.
        endpointForm.setEndpointAlias(messageSourceAccessor.getMessage("application.database." + type.getCode() + ".name"));
        endpointForm.setType(type);
        endpointForm.setDatabase(database);
        endpointForm.setServer(server);
        endpointForm.setPort(port);
        endpointForm.setUsername(user);
        endpointForm.setPassword(password);
        endpointForm.setSchema(schema);
        endpointForm.setUseSsl(requireSsl);
        endpointForm.setUseUnicode(useUnicode);
        endpointForm.setProxyEnabled(false);

        EndpointForm endpointFormFs = new EndpointForm();
        endpointForms.getEndpointFormList().add(endpointFormFs);

        // Uses the enum constant name after upper-casing instead of getByCode, so a value of h2
        // selects H2; this line runs only for database types other than H2.
        FormDatabaseType fsType = FormDatabaseType.valueOf(properties.getProperty("fileSystem.type").toUpperCase());
        endpointFormFs.setEndpointAlias(messageSourceAccessor.getMessage("application.database." + fsType.getCode() + ".name"));
        endpointFormFs.setEndpointType(EndpointType.FILE_SYSTEM);
        endpointFormFs.setType(fsType);
        // The file-system endpoint gets the H2 driver unconditionally and keeps its data under the
        // resolved directory.
        endpointFormFs.setDirectory(getDataDir());
        endpointFormFs.setDatabaseDriver(DatabaseDriver.H2);
    }


    /**
     * Resolves the lordeTia.dataDir system property as a Spring resource location. It must map
     * to a file-system file, otherwise loading fails with the location in the message.
     */
    private static String getDataDir() {
        // set location of the data dir
        String dataDir = System.getProperty("lordeTia.dataDir");
        try {
            // DefaultResourceLoader resolves a plain path through the classpath and a file: URL on
            // disk; getFile throws IOException when the resource is not a file on disk.
            File dataDirFile = new DefaultResourceLoader().getResource(dataDir).getFile();
            return dataDirFile.getAbsolutePath();
        } catch (IOException e) {
            throw new LordeTiaException("Failed to find data dir: " + dataDir, e);
        }
    }

    private void initUserForm(Properties properties, WizardDataStore dataStore) {
        String user = properties.getProperty("users.name");
        String password = properties.getProperty("users.password");

        dataStore.setUserForm(new UserForm());
        dataStore.getUserForm().setSecurityRealm(SecurityRealm.DATABASE);
        dataStore.getUserForm().setUsername(user);
        dataStore.getUserForm().setPassword(password);
        // The confirmation field gets the same password so the two fields match.
        dataStore.getUserForm().setCheckPassword(password);
        dataStore.getUserForm().setTimezone("Europe/Prague");
    }


    private void initNotificationForm(WizardDataStore dataStore) {
        dataStore.setNotificationForm(new NotificationForm());
        // No notification keys are read; the choice is deferred with LATER.
        dataStore.getNotificationForm().setChoice(NotificationChoice.LATER);
    }

    private Boolean getBoolean(String key, Properties properties) {
        String value = properties.getProperty(key);
        if (value == null) return null;
        // Boolean.valueOf gives false for any text other than true, ignoring case; for example,
        // yes becomes false.
        return Boolean.valueOf(value);
    }
}
