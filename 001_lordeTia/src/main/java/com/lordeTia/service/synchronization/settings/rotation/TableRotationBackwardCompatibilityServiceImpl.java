/*
 * Replaces a rotation that is DISABLED or null on a stored synchronization with a supported value.
 * The replacement depends on whether the remote service reports a table rotation for the
 * synchronized object's name: none gives NOT_AVAILABLE, and any gives IGNORE. The work runs in its
 * own new transaction.
 */
package com.lordeTia.service.synchronization.settings.rotation;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.ws.SncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TableRotationBackwardCompatibilityServiceImpl implements TableRotationBackwardCompatibilityService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final SncService sncService;
    private final SynchronizationDao synchronizationDao;

    @Autowired
    public TableRotationBackwardCompatibilityServiceImpl(SncService sncService, SynchronizationDao synchronizationDao) {
        this.sncService = sncService;
        this.synchronizationDao = synchronizationDao;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so this lookup and change commit or roll back
     * on their own. The check uses the passed rotation, not the one stored on the loaded sync.
     * Example: passing null when no table rotation is found sets NOT_AVAILABLE and returns true,
     * while passing IGNORE returns false without any lookup.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean enforceDeprecatedTypeNotUsed(Long syncId, Rotation currentRotation) {
        if (currentRotation == Rotation.DISABLED || currentRotation == null) {
            logger.info("[SyncId={}] Synchronization has table rotation set to deprecated value ({}).", syncId, currentRotation);
            SynchronizationEntity sync = synchronizationDao.findById(syncId);
            final TableRotationGroup tableRotation = sncService.findTableRotation(sync.getSnowObject().getName());
            final Rotation newRotation = (tableRotation == null) ?
                    Rotation.NOT_AVAILABLE : Rotation.IGNORE;
            logger.info("[SyncId={}] Changing {} to {}.", syncId, currentRotation, newRotation);
            sync.setRotation(newRotation);
            return true;
        }
        return false;
    }

}
