/*
 * Routes each MirrorColumnUtils call to one of two injected implementations, chosen by the
 * lordeTia.dataViewer.useOfflineMode property. Each overriding method passes its arguments to
 * whatever getImpl returns and hands back that result unchanged, so callers work with one
 * interface whichever mode is active. The flag is injected once, and switching modes means
 * changing the property, not the callers.
 */
package com.lordeTia.util;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This is an implementation of {@link MirrorColumnUtils}, which delegates to one of two
 * specific implementations - the default one and the "mirrorColumnUtilsDb" one.
 * 
 * It is configured using *lordeTia.dataViewer.useOfflineMode* and if we enable this, OFFLINE MODE
 * will be used - "mirrorColumnUtilsDb". 
 * 
 * This lets us easily switch between offline and online modes.
 *
 */
@Component
public class OnlineOrOfflineMirrorColumnUtils implements MirrorColumnUtils {

  /**
   * Missing property means false, so online mode is the default.
   */
  @Value("${lordeTia.dataViewer.useOfflineMode:false}")
  private boolean useOfflineMode;
  
  /**
   * Online implementation, used whenever useOfflineMode is false.
   */
  @Autowired
  private MirrorColumnUtils mirrorColumnUtils;
  /**
   * Offline implementation, selected by the bean name mirrorColumnUtilsDb rather than by type.
   */
  @Autowired @Qualifier("mirrorColumnUtilsDb")
  private MirrorColumnUtils mirrorColumnUtilsDb;
  
  /**
   * Every delegating method calls this, so the choice is made on each call: with useOfflineMode
   * true all calls go to mirrorColumnUtilsDb, otherwise to mirrorColumnUtils.
   */
  private MirrorColumnUtils getImpl() {
    return useOfflineMode ? mirrorColumnUtilsDb : mirrorColumnUtils;
  }
  
  @Override
  public void addReferenceDisplayColumns(SynchronizationEntity sync, MirrorColumns mirrorColumns) {
    getImpl().addReferenceDisplayColumns(sync, mirrorColumns);
  }

  @Override
  public void adjustColumnsForDisplayValues(SynchronizationEntity sync, MirrorColumns columnsToSync) {
    getImpl().adjustColumnsForDisplayValues(sync, columnsToSync);
  }

  @Override
  public MirrorColumns convertToMirrorColumns(SynchronizationEntity sync, SnowColumnEntityListWrapper columns) {
    return getImpl().convertToMirrorColumns(sync, columns);
  }

  @Override
  public MirrorColumns createMirrorColumns(SynchronizationEntity sync) {
    return getImpl().createMirrorColumns(sync);
  }

  @Override
  public MirrorColumns createMirrorColumnsFromSnowObject(SnowObjectEntity snowObjectEntity,
      ReferenceFieldType referenceFieldType) {
    return getImpl().createMirrorColumnsFromSnowObject(snowObjectEntity, referenceFieldType);
  }

  @Override
  public MirrorColumns createReferenceDisplayColumns(SynchronizationEntity sync, MirrorColumns mirrorColumns) {
    return getImpl().createReferenceDisplayColumns(sync, mirrorColumns);
  }

  /**
   * No conversion or error handling is added here; exceptions from the chosen delegate reach the
   * caller as thrown.
   */
  @Override
  public MirrorColumnsDiff getColumnsDifferences(String tableToManageName, SynchronizationEntity synchronizationEntity) {
    return getImpl().getColumnsDifferences(tableToManageName, synchronizationEntity);
  }

  @Override
  public MirrorColumn getMirrorColumnFromSynchronization(SynchronizationEntity synchronization, Long id) {
    return getImpl().getMirrorColumnFromSynchronization(synchronization, id);
  }

  /**
   * Even this argument-free call goes through getImpl, so the deleted-on column definition comes
   * from the active mode's implementation.
   */
  @Override
  public MirrorColumn getMirrorDeletedOnColumn() {
    return getImpl().getMirrorDeletedOnColumn();
  }

  @Override
  public void replaceReferenceColumnsDefinition(SynchronizationEntity sync, MirrorColumns mirrorColumns) {
    getImpl().replaceReferenceColumnsDefinition(sync, mirrorColumns);
  }

}
