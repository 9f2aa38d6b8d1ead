package com.lordeTia.service.cluster;

import com.lordeTia.dao.ClusterNodeDao;
import com.lordeTia.domain.cluster.ClusterNodeEntity;
import com.lordeTia.domain.cluster.ClusterNodeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClusterNodeInitializerImpl implements ClusterNodeInitializer {

    /** Logger. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** ClusterNodeDao. */
    @Autowired
    private ClusterNodeDao clusterNodeDao;

    /**
     * The node type is decided only when the node is created. For an existing node, the type is
     * left as it was.
     */
    @Override
    @Transactional
    public void init(String clusterNodeId, String installationName) {

        // Try to find existing cluster node in the database.
        ClusterNodeEntity clusterNodeEntity = clusterNodeDao.findByClusterNodeId(clusterNodeId);

        // New cluster node or a new installation.
        if (clusterNodeEntity == null) {

            logger.info("Creating a new cluster node in configuration database.");

            // The first node ever stored becomes ACTIVE, and every later new node becomes PASSIVE.
            clusterNodeEntity = new ClusterNodeEntity();
            clusterNodeEntity.setInstallationName(installationName);
            clusterNodeEntity.setClusterNodeId(clusterNodeId);
            // Set cluster node type. If there are no cluster nodes yet, set it active, otherwise set it passive.
            clusterNodeEntity.setType(clusterNodeDao.getCount() == 0 ? ClusterNodeType.ACTIVE : ClusterNodeType.PASSIVE);

            clusterNodeDao.persist(clusterNodeEntity);
        }
        // We found existing cluster node. Just update it.
        else {

            logger.debug("Updating an existing cluster node.");
            clusterNodeEntity.setInstallationName(installationName);
            // Clearing the id leaves it empty until the scheduler starts and ClusterJob stores the
            // new Quartz instance id. There is no persist call here, so these changes rely on the
            // entity being managed by the transaction.
            clusterNodeEntity.setQuartzId(null); // We would like to have a new quartzId.
        }
    }
}
