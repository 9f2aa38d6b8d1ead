/*
 * Determines this node's cluster id at startup and publishes it through
 * ClusterNodeIdHolder.CLUSTER_NODE_ID. Under an active dev profile the id comes from the profile
 * name. Otherwise it is kept in a file named clusterNodeId under the lordeTia.dataDir directory,
 * generated on the first run and reused after that. update overwrites that file, and init reads it
 * on its next call.
 */
package com.lordeTia.system.installation;

import com.lordeTia.context.util.Profile;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cluster.ClusterNodeIdHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Class used to get and write clusterNodeId value to file system.
 */
public class ClusterNodeId {

	final Logger logger = LoggerFactory.getLogger(getClass());

	private static final String CLUSTER_NODE_ID_FILE_NAME = "clusterNodeId";


	/**
	 * Sets ClusterNodeIdHolder.CLUSTER_NODE_ID as a side effect and returns the same value. Any
	 * IOException is wrapped in LordeTiaException.
	 */
	public String init() {
		logger.info("Initializing ClusterNodeId.");
		try {
			Optional<String> activeDevProfile = Profile.getActiveDevProfile();
			final String clusterId;
			if (activeDevProfile.isPresent()) {
				// A name-based UUID built from the profile name, so the same dev profile gives the
				// same id on every start. This branch never touches the file, so a value stored by
				// update has no effect under a dev profile.
				clusterId = UUID.nameUUIDFromBytes(activeDevProfile.get().getBytes(StandardCharsets.UTF_8)).toString();
				logger.info("Dev profile. Using predefined ClusterNodeId: {}", clusterId);
			}
			else {
				File clusterNodeIdFile = getFile();
				logger.info("ClusterNodeId path: {}", clusterNodeIdFile.getAbsolutePath());
				// A random UUID is written only when the file is missing. The file is then read
				// back whatever its origin, so an existing or hand-edited value wins.
				if (!clusterNodeIdFile.exists()) {
					FileUtils.writeByteArrayToFile(clusterNodeIdFile, UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
				}
				clusterId = FileUtils.readFileToString(clusterNodeIdFile, StandardCharsets.UTF_8);
			}

			ClusterNodeIdHolder.CLUSTER_NODE_ID  = clusterId;
			logger.info("ClusterNodeId: {}", clusterId);
			return clusterId;
		}
		catch (IOException e) {
			throw new LordeTiaException("Failed to init clusterNodeId", e);
		}
	}


	private File getFile() throws IOException {
		// The location is resolved through Spring's DefaultResourceLoader. getFile throws
		// IOException when that location is not a file-system path, and init wraps the error in
		// LordeTiaException.
		Resource dataDirResource = new DefaultResourceLoader().getResource(System.getProperty("lordeTia.dataDir"));
		File dataDir = dataDirResource.getFile();
		FileUtils.forceMkdir(dataDir);
		return FileUtils.getFile(dataDir.getAbsolutePath(), CLUSTER_NODE_ID_FILE_NAME);
	}


	public void update(String value) throws IOException {
		logger.info("Updating {} file value to {}.", CLUSTER_NODE_ID_FILE_NAME, value);
		FileUtils.writeByteArrayToFile(getFile(), value.getBytes(StandardCharsets.UTF_8));
		logger.info("Updated {}.", CLUSTER_NODE_ID_FILE_NAME);
	}

}
