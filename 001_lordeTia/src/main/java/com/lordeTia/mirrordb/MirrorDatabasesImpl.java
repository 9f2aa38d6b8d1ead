/*
 * Serves mirror database wrappers from an immutable map keyed by id. A sync id is first turned
 * into a mirror DB id through MirrorDbService. Primary choices scan the map values in iteration
 * order, which for ImmutableMap is insertion order, so "first" means the first entry the map was
 * built with. At shutdown, destroy closes every wrapper's application context. A failure is logged
 * and the remaining contexts are still closed.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirrordb.MirrorDbService;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class MirrorDatabasesImpl implements MirrorDatabases {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final ImmutableMap<Long, MirrorDatabaseWrapper> databasesById;
  private final MirrorDbService mirrorDbService;

  public MirrorDatabasesImpl(ImmutableMap<Long, MirrorDatabaseWrapper> databasesById, MirrorDbService mirrorDbService) {
    this.databasesById = databasesById;
    this.mirrorDbService = mirrorDbService;
  }

  @Override
  public MirrorDatabaseWrapper findByMirrorDbId(Long mirrorDbId) {
    // An unknown id throws LordeTiaException rather than returning null.
    MirrorDatabaseWrapper mirrorDatabaseWrapper = databasesById.get(mirrorDbId);
    if (mirrorDatabaseWrapper == null) {
      throw new LordeTiaException("Mirror database with ID " + mirrorDbId + " not found.");
    }
    return mirrorDatabaseWrapper;
  }

  @Override
  public MirrorDatabaseWrapper findBySyncId(Long syncId) {
    // The service turns the sync id into a mirror DB id. If that id is not in the map,
    // findByMirrorDbId throws LordeTiaException.
    return findByMirrorDbId(mirrorDbService.findIdBySyncId(syncId));
  }

  @Override
  public void forEach(Consumer<MirrorDatabaseWrapper> callback) {
    // The map key is ignored; the callback receives the wrappers in map iteration order.
    databasesById.forEach((id, databaseWrapper) -> callback.accept(databaseWrapper));
  }

  @Override
  public List<MirrorDbInfo> getAllMirrorDbInfos() {
    return databasesById.values().stream()
            .map(MirrorDatabaseWrapper::info)
            .toList();
  }

  @Override
  public MirrorDbInfo findPrimaryEndpointInfo() {
    // Looks up the chosen id directly in the map instead of going through findByMirrorDbId and its
    // not-found exception.
    return databasesById.get(findPrimaryDbOrFsId()).info();
  }

  @Override
  public Long findPrimaryDbOrFsId() {
    // Counts in one pass. Example: one H2 database plus two file system endpoints gives
    // containsH2=true, dbCount=1 and fsCount=2, so the first file system endpoint's id is
    // returned.
    var values = databasesById.values();
    boolean containsH2 = false;
    int dbCount = 0;
    int fsCount = 0;
    for (MirrorDatabaseWrapper value : values) {
      if (value.info().type() == DatabaseType.H2) {
        containsH2 = true;
      }
      if (value.info().endpointType() == EndpointType.DATABASE) {
        dbCount++;
      }
      if (value.info().endpointType() == EndpointType.FILE_SYSTEM) {
        fsCount++;
      }
    }
    if (containsH2 && dbCount == 1 && fsCount >= 1) {
      // an H2 database next to file system endpoints: the first file system endpoint is primary
      var result = values.stream()
              .map(MirrorDatabaseWrapper::info)
              .filter(it -> it.endpointType() == EndpointType.FILE_SYSTEM).findFirst();
      return result.map(MirrorDbInfo::id).orElse(null);
    } else {
      // Any other mix, such as two database endpoints or an H2 database with no file system
      // endpoint, returns the first wrapper's id whatever its endpoint type. An empty map gives
      // null.
      var result = values.stream()
              .map(MirrorDatabaseWrapper::info)
              .findFirst();
      return result.map(MirrorDbInfo::id).orElse(null);
    }
  }

  @Override
  public MirrorDbInfo findMirrorInfoOrPrimary(Long mirrorDbId, Long mirrorFsId) {
    // mirrorDbId wins over mirrorFsId. Only when both are null does the primary endpoint's id take
    // their place. An id that is not in the map throws LordeTiaException.
    Long id = Optional.ofNullable(mirrorDbId).orElse(mirrorFsId);
    if (id == null) {
      id = findPrimaryDbOrFsId();
    }

    MirrorDatabaseWrapper mirrorDatabaseWrapper = findByMirrorDbId(id);
    return mirrorDatabaseWrapper.info();
  }

  /**
   * The first database endpoint flagged default wins, otherwise the first database endpoint; with
   * none at all LordeTiaException is thrown.
   */
  @Override
  public Long findPrimaryDatabaseEndpointId() {
    // Collected into a list first so that the fallback below can check for emptiness and take the
    // first element.
    List<MirrorDatabaseWrapper> databaseEndpoints = databasesById.values().stream()
            .filter(it -> it.info().endpointType() == EndpointType.DATABASE)
            .toList();
    return databaseEndpoints.stream()
            .filter(it -> it.info().isDefault())
            .findFirst()
            .map(it -> it.info().id())
            .orElseGet(() -> {
              if (databaseEndpoints.isEmpty()) {
                throw new LordeTiaException("At least one database endpoint expected.");
              }
              return databaseEndpoints.getFirst().info().id();
            });
  }

  /**
   * No file system endpoint throws LordeTiaException.
   */
  @Override
  public Long findPrimaryFileSystemEndpointId() {
    // Keeps only file system endpoints, in map order; the first one's id is the result.
    List<MirrorDatabaseWrapper> endpoints = databasesById.values().stream()
            .filter(it -> it.info().endpointType() == EndpointType.FILE_SYSTEM)
            .toList();

    return endpoints.stream()
            .findFirst()
            .map(it -> it.info().id())
            .orElseGet(() -> {
              if (endpoints.isEmpty()) {
                throw new LordeTiaException("At least one file system endpoint expected.");
              }
              return endpoints.getFirst().info().id();
            });
  }

  /**
   * The container calls this on shutdown. Only contexts that are AbstractApplicationContext
   * instances are closed.
   */
  @PreDestroy
  public void destroy() {
    if (databasesById != null) {
      for (var e : databasesById.entrySet()) {
        try {
          ApplicationContext applicationContext = e.getValue().getApplicationContext();
          if (applicationContext instanceof AbstractApplicationContext) {
            ((AbstractApplicationContext) applicationContext).close();
          }
        } catch (Exception ex) {
          logger.warn(String.format("Failed to close Mirror DB (%s) application context.", e.getKey()), ex);
        }
      }
    }
  }

  @Override
  public int totalCount() {
    // Counts every endpoint, database and file system alike.
    return databasesById.size();
  }
}
