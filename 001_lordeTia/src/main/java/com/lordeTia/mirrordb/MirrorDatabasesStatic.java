/*
 * Serves a fixed list of mirror database wrappers, either a single wrapper or a copy of a given
 * list, with no service lookups. Every sync id resolves to the first wrapper. The primary endpoint
 * is chosen by MirrorDbInfo.findPrimaryDatabase over all the infos, and
 * findPrimaryDatabaseEndpointId and findMirrorInfoOrPrimary depend on that choice. The list is
 * immutable, so the set of endpoints is fixed at construction.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public class MirrorDatabasesStatic implements MirrorDatabases {

  private final List<MirrorDatabaseWrapper> mirrorDatabaseWrappers;

  public MirrorDatabasesStatic(MirrorDatabaseWrapper mirrorDatabaseWrapper) {
    this.mirrorDatabaseWrappers = List.of(mirrorDatabaseWrapper);
  }

  public MirrorDatabasesStatic(List<MirrorDatabaseWrapper> mirrorDatabaseWrappers) {
    // List.copyOf is unaffected by later changes to the caller's list and rejects null elements
    // with NullPointerException.
    this.mirrorDatabaseWrappers = List.copyOf(mirrorDatabaseWrappers);
  }

  @Override
  public MirrorDatabaseWrapper findByMirrorDbId(Long mirrorDbId) {
    // An unknown id throws NoSuchElementException, unlike the LordeTiaException of
    // MirrorDatabasesImpl.
    return mirrorDatabaseWrappers.stream()
            .filter(it -> Objects.equals(mirrorDbId, it.info().id()))
            .findFirst()
            .orElseThrow();
  }

  @Override
  public MirrorDatabaseWrapper findBySyncId(Long syncId) {
    // Ignores syncId and returns the first wrapper. An empty list throws NoSuchElementException.
    return mirrorDatabaseWrappers.getFirst();
  }

  @Override
  public void forEach(Consumer<MirrorDatabaseWrapper> callback) {
    // Each wrapper is placed in a one-entry map under key 1 and iterated from there, so the
    // callback runs once per wrapper, in list order.
    mirrorDatabaseWrappers.forEach(mirrorDatabaseWrapper -> ImmutableMap.of(1L, mirrorDatabaseWrapper)
            .forEach((id, databaseWrapper) -> callback.accept(databaseWrapper)));
  }

  @Override
  public List<MirrorDbInfo> getAllMirrorDbInfos() {
    return mirrorDatabaseWrappers.stream().map(MirrorDatabaseWrapper::info).toList();
  }

  @Override
  public MirrorDbInfo findPrimaryEndpointInfo() {
    // Never returns null: with no primary, LordeTiaException is thrown.
    return MirrorDbInfo.findPrimaryDatabase(getAllMirrorDbInfos())
            .orElseThrow(() -> new LordeTiaException("Failed to find primary DB."));
  }

  @Override
  public Long findPrimaryDbOrFsId() {
    MirrorDbInfo primaryDatabase = findPrimaryEndpointInfo();
    return primaryDatabase != null ? primaryDatabase.id() : null;
  }

  @Override
  public MirrorDbInfo findMirrorInfoOrPrimary(Long mirrorDbId, Long mirrorFsId) {
    // mirrorDbId wins over mirrorFsId. When both are null the primary endpoint is used, and if
    // none is found findPrimaryEndpointInfo throws LordeTiaException.
    Long id = Optional.ofNullable(mirrorDbId).orElse(mirrorFsId);
    if (id == null) {
      id = findPrimaryDbOrFsId();
    }

    MirrorDatabaseWrapper mirrorDatabaseWrapper = findByMirrorDbId(id);
    return mirrorDatabaseWrapper.info();
  }

  @Override
  public Long findPrimaryDatabaseEndpointId() {
    // Delegates to findPrimaryDbOrFsId and does not filter by endpoint type, unlike
    // MirrorDatabasesImpl.
    return findPrimaryDbOrFsId();
  }

  @Override
  public Long findPrimaryFileSystemEndpointId() {
    // Returns the first file system endpoint in list order. If there is none,
    // NoSuchElementException is thrown.
    return mirrorDatabaseWrappers.stream()
            .filter(it -> it.info().endpointType() == EndpointType.FILE_SYSTEM)
            .map(it -> it.info().id()).findFirst().orElseThrow();
  }

  @Override
  public int totalCount() {
    return mirrorDatabaseWrappers.size();
  }
}
