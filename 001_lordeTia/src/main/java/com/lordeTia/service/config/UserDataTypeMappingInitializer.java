/*
 * Makes sure a user type-mapping override file exists for each DatabaseDriver code and for the
 * Parquet format, but only when the lordeTia.userDataTypeMappingOverrides property names a
 * directory. init passes that directory to doInit, which calls createUserMappingFile once per
 * code. A missing file gets a copy of the bundled template. An existing file is left untouched, so
 * user edits survive later runs.
 */
package com.lordeTia.service.config;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
public class UserDataTypeMappingInitializer implements Initializer
{
    private static final Logger logger = LoggerFactory.getLogger(UserDataTypeMappingInitializer.class);

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void init()
    {
        final String mappingOverrideDir = propertiesAccessor.getProperty("lordeTia.userDataTypeMappingOverrides", String.class);
        logger.debug("Mapping override dir: {}", mappingOverrideDir);

        if (mappingOverrideDir == null)
        {
            logger.debug("Mapping override dir is not defined. Not using default user mapping.");
        } else
        {
            doInit(mappingOverrideDir);
        }
    }

    private void doInit(String mappingOverrideDir)
    {
        for (DatabaseDriver databaseDriver : DatabaseDriver.values())
        {
            createUserMappingFile(mappingOverrideDir, databaseDriver.getCode());
        }

        createUserMappingFile(mappingOverrideDir, IntermediaryFileNaming.Format.PARQUET.toString());
    }

    private static void createUserMappingFile(String mappingOverrideDir, String code)
    {
        // With directory /data/overrides and code abc, the path becomes /data/overrides/abc.xml;
        // ResourceUtils treats a value without a prefix as a file-system path.
        final String filePath = mappingOverrideDir + "/" + code + ".xml";
        try
        {
            File file = ResourceUtils.getFile(filePath);
            if (!file.exists())
            {
                logger.info("Creating an empty user type mapping file: {}", filePath);
                // The template is read through its URL so that it also resolves when it sits inside a
                // jar rather than on the file system.
                URL templateFile = ResourceUtils.getURL("classpath:mapping-override/userDefinedMapping-template.xml");
                // copyURLToFile also creates any missing parent directories, so the override
                // directory need not exist beforehand.
                FileUtils.copyURLToFile(templateFile, file);
            }
        } catch (Exception e)
        {
            // Any exception, whether from resolving the path or from copying, is logged at info
            // level and not rethrown, so the remaining codes are still processed.
            logger.info("Failed to initialized a file: {}", filePath, e);
        }
    }
}
