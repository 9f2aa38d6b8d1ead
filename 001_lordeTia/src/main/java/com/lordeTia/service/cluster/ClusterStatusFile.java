/*
 * Mirrors a node's check-in time and scheduler state into a small key=value text file. update is
 * the only entry point: it checks the feature flag, then resolves the installation root through
 * getRootDir from one of two configured locations. It then makes sure a temp subdirectory exists
 * and overwrites the file with the text built by getData. Failures inside the write are logged and
 * not rethrown, so a check-in is not aborted by file problems.
 */
package com.lordeTia.service.cluster;

import com.lordeTia.domain.cluster.ClusterNodeEntity;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.SncDateHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Writes this node's check-in date and scheduler state to temp/clusterNodeStatus under the
 * installation root, so they can be read outside the application. Off unless
 * lordeTia.cluster.status.storeToFile is true.
 */
@Component
public class ClusterStatusFile {

    public static final String FILE_NAME = "clusterNodeStatus";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final PropertiesAccessor propertiesAccessor;

    private final SncDateHelper sncDateHelper;

    public ClusterStatusFile(PropertiesAccessor propertiesAccessor, SncDateHelper sncDateHelper) {
        this.propertiesAccessor = propertiesAccessor;
        this.sncDateHelper = sncDateHelper;
    }

    public void update(ClusterNodeEntity clusterNodeEntity) {
        // A missing property defaults to false, so the file is written only when explicitly
        // enabled; this read sits outside the try, so its failures reach the caller.
        Boolean isStatusFileUpdateEnabled = propertiesAccessor.getProperty("lordeTia.cluster.status.storeToFile", Boolean.class, false);
        if (!isStatusFileUpdateEnabled) {
            logger.debug("Not updating {} file. The feature is disabled.", FILE_NAME);
            return;
        }
        try {
            File rootDir = getRootDir();
            // Null means neither location property is set; getRootDir has already logged the
            // warning.
            if (rootDir == null) {
                return;
            }
            File tempDir = new File(rootDir, "temp");
            boolean tmpDirExists = true;
            if (!tempDir.exists()) {
                logger.info("Creating temp directory: {}", tempDir.getAbsolutePath());
                // mkdir creates only the last directory, so the root must already exist; on
                // failure the write is skipped for this call.
                boolean mkdirResult = tempDir.mkdir();
                if (!mkdirResult) {
                    tmpDirExists = false;
                    logger.warn("Failed to create temp directory: {}", tempDir.getAbsolutePath());
                }
            }
            if (tmpDirExists) {
                File clusterStatusFile = new File(tempDir, FILE_NAME);
                // The whole file is replaced on every check-in; for a RUNNING node the content is
                // checkInDate=<formatted date> and status=running, each on its own line.
                FileUtils.writeStringToFile(clusterStatusFile, getData(clusterNodeEntity), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.warn("Failed to update cluster status file!", e);
        }
    }

    private String getData(ClusterNodeEntity clusterNodeEntity) {
        // A missing entity or missing fields give empty values, so both keys are still written.
        String checkIn = ((clusterNodeEntity != null && clusterNodeEntity.getCheckIn() != null) ? sncDateHelper.formatDate(clusterNodeEntity.getCheckIn()) : "");
        String state = ((clusterNodeEntity != null && clusterNodeEntity.getSchedulerState() != null) ? clusterNodeEntity.getSchedulerState().toString().toLowerCase() : "");
        return "checkInDate" + "=" + checkIn + "\n" +
                "status" + "=" + state + "\n";
    }

    private File getRootDir() throws IOException {
        String lordeTiaPropsFilePath = propertiesAccessor.getProperty("lordeTia.config.db.location");
        if (lordeTiaPropsFilePath != null) {
            // The db location names a file directly under the root, so its parent is the root.
            return new DefaultResourceLoader().getResource(lordeTiaPropsFilePath).getFile().getParentFile();
        }
        String lordeTiaConfDirPath = propertiesAccessor.getProperty("lordeTia.config.location");
        if (lordeTiaConfDirPath != null) {
            // The config location sits two levels below the root, so the grandparent is taken.
            // getFile throws when the resource is not on the file system, and update catches and
            // logs that.
            return new DefaultResourceLoader().getResource(lordeTiaConfDirPath).getFile().getParentFile().getParentFile();
        }
        logger.warn("Failed to update cluster status file! Root dir not defined.");
        return null;
    }

}
