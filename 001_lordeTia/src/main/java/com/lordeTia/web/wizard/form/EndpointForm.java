/*
 * Wizard endpoint form with two presets and a copy helper. useEmbedded fills it from application
 * properties to point at the built-in database, and useEmbeddedFileEndpoint points it at a local
 * directory.
 */
package com.lordeTia.web.wizard.form;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.settings.form.AbstractEndpointForm;

import org.springframework.context.support.MessageSourceAccessor;

public class EndpointForm extends AbstractEndpointForm {

    public EndpointForm useEmbedded(PropertiesAccessor propertiesAccessor) {
        setServer(propertiesAccessor.getRequiredProperty("lordeTia.host"));
        setDatabase(propertiesAccessor.getProperty("wizard.defaults.db.database", "mirror"));
        // The configured type is upper-cased before valueOf, so the default "h2" becomes
        // DatabaseType.H2; an unknown name throws IllegalArgumentException.
        DatabaseType dbType = DatabaseType.valueOf(propertiesAccessor.getProperty("lordeTia.builtindb.config.db.type", "h2").toUpperCase());
        // Passing false picks the non-Fabric mapping, which must hold exactly one form type for
        // this database type.
        setType(FormDatabaseType.fromDatabaseType(dbType, false));
        setEndpointType(EndpointType.DATABASE);
        return this;
    }

    public EndpointForm useEmbeddedFileEndpoint(PropertiesAccessor propertiesAccessor, MessageSourceAccessor messages) {
        // The configured local directory goes through the log base directory sanitizer before it
        // becomes the form's default path.
        String defaultLocalDirPath = new DirectoryPathNormalizer.LogBaseDirPathSanitizer().sanitize(propertiesAccessor.getProperty("mirror.local.directory"));
        setDirectory(defaultLocalDirPath);
        setType(FormDatabaseType.LOCAL);
        setEndpointType(EndpointType.FILE_SYSTEM);
        // The alias is the localized label of LOCAL, so it follows the user's message locale.
        setEndpointAlias(messages.getMessage(getType().getLabelKey()));
        return this;
    }

    public EndpointForm copy() {
        EndpointForm newForm = new EndpointForm();
        // copyTo fills every field the base form copies, so the new form does not share this
        // form's identity.
        copyTo(newForm);
        return newForm;
    }

}
