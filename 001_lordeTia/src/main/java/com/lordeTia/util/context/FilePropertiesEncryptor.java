/*
 * Rewrites a properties file in place, replacing the values of keys that MirrorDbPropertiesHelper
 * reports as encoded fields with the output of PasswordEncryptor. The file path comes from the
 * accessor: the lordeTia.config.db.location file when that property is set, otherwise
 * lordeTia_<profile>.properties under lordeTia.config.location. The profile path is built with
 * FilePropertiesLoader.withSeparator, the same helper the loader uses.
 */
package com.lordeTia.util.context;

import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class FilePropertiesEncryptor {

    /**
     * Supplied through the constructor. Its encrypt method receives both the value and the key.
     */
    private final PasswordEncryptor passwordEncryptor;
    private static final Logger logger = LoggerFactory.getLogger(FilePropertiesEncryptor.class);

    public FilePropertiesEncryptor(PasswordEncryptor passwordEncryptor) {
        this.passwordEncryptor = passwordEncryptor;
    }

    /**
     * Only one of the two files is handled per run, because both steps depend on whether
     * lordeTia.config.db.location is set.
     */
    public void encryptFileProperties(PropertiesAccessor propertiesAccessor, MirrorDbDao mirrorDbDao) {
        encryptLordeTiaProfileProperties(propertiesAccessor, mirrorDbDao);
        encryptLordeTiaProperties(propertiesAccessor, mirrorDbDao);
    }

    private void encryptLordeTiaProfileProperties(PropertiesAccessor propertiesAccessor, MirrorDbDao mirrorDbDao) {

        if (propertiesAccessor.getProperty("lordeTia.config.db.location") == null) {
            String configLocation = FilePropertiesLoader.withSeparator(propertiesAccessor.getProperty("lordeTia.config.location"));
            String activeProfile = propertiesAccessor.getProperty("spring.profiles.active");

            // A separator is added when config.location does not end with one. Example:
            // "file:/opt/sm" with profile "prod" gives "file:/opt/sm/lordeTia_prod.properties".
            encryptProperties(
                    configLocation + "lordeTia_" + activeProfile + ".properties",
                    mirrorDbDao
            );

        }
    }

    private void encryptLordeTiaProperties(PropertiesAccessor propertiesAccessor, MirrorDbDao mirrorDbDao) {
        String configLocation = propertiesAccessor.getProperty("lordeTia.config.db.location");

        if (configLocation == null) {
            return;
        }

        encryptProperties(configLocation, mirrorDbDao);
    }

    private void encryptProperties(String propertiesLocation, MirrorDbDao mirrorDbDao) {
        // The encoded-field list is fetched from mirrorDbDao before the file is read. Keys are
        // compared by exact match after trimming.
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
        Resource resource = new DefaultResourceLoader().getResource(propertiesLocation);

        List<String> newLines = new ArrayList<>();

        try {
            List<String> fileLines = FileUtils.readLines(resource.getFile(), StandardCharsets.UTF_8);

            for (String line : fileLines) {
                // Splits at the first '=' only, so a value that contains '=' stays whole. For
                // example, "config.jdbc.password = a=b" gives key "config.jdbc.password" and value
                // "a=b". Lines without '=' are copied as they are.
                String[] split = line.split("=", 2);

                if (split.length == 2) {
                    String key = split[0].trim();
                    String value = split[1].trim();

                    if (encodedFields.contains(key)) {
                        // A rewritten line is normalized to "key = value" with single spaces, so
                        // its original spacing is not kept.
                        newLines.add(key + " = " + passwordEncryptor.encrypt(value, key));
                        continue;
                    }
                }

                // Every other line keeps its original text, so comments, blank lines and line
                // order survive the rewrite.
                newLines.add(line);
            }

            // resource.getFile needs a location that resolves to a file on disk. A location that
            // does not resolve to one raises an IOException here or when reading above.
            FileUtils.writeLines(resource.getFile(), StandardCharsets.UTF_8.name(), newLines);
        } catch (IOException e) {
            logger.error("Exception caught when writing encoded fields to file", e);
            // Read and write failures stop processing as LordeTiaException.
            throw new LordeTiaException(e);
        }
    }
}
