/*
 * Sets JVM system properties for the Snowflake JDBC driver before the application context exists.
 * It routes driver logging to SLF4J, makes sure a temp directory under the lordeTia.dataDir
 * property exists, and points the driver's credential and OCSP caches at that directory. It also
 * enables BouncyCastle. Any exception during directory setup is logged as a warning and not
 * rethrown, so startup goes on.
 */
package com.lordeTia.mirrordb.system.init;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.system.init.BeforeContextLoadedInitializer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class MirrorDbBeforeContextLoadedInitializer implements BeforeContextLoadedInitializer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void init() {
        System.setProperty("net.snowflake.jdbc.loggerImpl",
                "net.snowflake.client.internal.log.SLF4JLogger");

        // If lordeTia.dataDir is unset, getProperty returns null and the path becomes "null/temp".
        var tmpDir = System.getProperty("lordeTia.dataDir") + "/temp";
        Resource resource = new DefaultResourceLoader().getResource(tmpDir);
        try {
            var pathSanitizer = new DirectoryPathNormalizer.LogBaseDirPathSanitizer();
            File tmpDirFile = new File(pathSanitizer.sanitize(tmpDir));

            if (!resource.exists()) {
                logger.info("Creating temp directory: {}", tmpDirFile.getAbsolutePath());
                FileSystemUtils.createDirIfDoesNotExist(tmpDirFile);
            }
            // These three properties are set only after sanitizing and directory creation succeed;
            // an exception skips all of them.
            System.setProperty("net.snowflake.jdbc.temporaryCredentialCacheDir", tmpDirFile.getAbsolutePath());
            System.setProperty("net.snowflake.jdbc.ocspResponseCacheDir", tmpDirFile.getAbsolutePath());
            System.setProperty("net.snowflake.jdbc.enableBouncyCastle", "true");
        } catch (Exception e) {
            logger.warn("Failed to initialize temporary directory.", e);
        }
    }
}
